/*
 * Installs the Swing look and feel of a skin: the skin's Synth XML when it ships on the classpath,
 * else the system look and feel. Called before the first window opens.
 */
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.skin.AbstractSkin;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.synth.SynthLookAndFeel;

public final class LookAndFeelSupport {

    private static final Logger LOG = Logger.getLogger(LookAndFeelSupport.class.getName());

    private LookAndFeelSupport() {
    }

    public static void setLookAndFeel(AbstractSkin skin) throws IOException, ParseException,
        UnsupportedLookAndFeelException, ReflectiveOperationException
    {
        URL synthXML = toResource(skin.getDefaultSynthXMLPath());
        if (synthXML != null) {
            SynthLookAndFeel synth = new SynthLookAndFeel();
            // Images named in the XML resolve relative to its URL.
            synth.load(synthXML);
            UIManager.setLookAndFeel(synth);
            LOG.fine("Look and feel of skin " + skin.getName() + " from " + synthXML);
        } else {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LOG.fine("No Synth XML for skin " + skin.getName() + ", using the system look and feel");
        }
    }

    /** The classpath resource the path names ("/client/synth.xml"), or null if none ships. */
    private static URL toResource(Path path) {
        if (path == null || path.getNameCount() == 0) {
            return null;
        }
        // Joined with '/' so a Windows path separator does not end up in the resource name.
        StringBuilder name = new StringBuilder();
        for (Path part : path) {
            name.append(name.length() > 0 ? "/" : "").append(part);
        }
        return LookAndFeelSupport.class.getClassLoader().getResource(name.toString());
    }
}
