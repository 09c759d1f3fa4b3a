/*
 * Labels for texts that may hold web links (http/https URLs) and line breaks. textLabel shows the
 * text as HTML: line breaks stay, each URL is shown as a link, and a click on the label opens the
 * first URL of the text in the browser.
 */
package de.prinonor.powerfolder.ui.util;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

public final class LinkedTextBuilder {

    private static final Logger LOG = Logger.getLogger(LinkedTextBuilder.class.getName());
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]+[^\\s<>\".,;:!?)]");

    private LinkedTextBuilder() {
    }

    /** @return a label showing the text with its line breaks and links. */
    public static JLabel textLabel(String text) {
        String plain = text == null ? "" : text;
        StringBuilder html = new StringBuilder("<html>");
        Matcher m = URL.matcher(plain);
        int last = 0;
        String firstUrl = null;
        while (m.find()) {
            html.append(escape(plain.substring(last, m.start())));
            String url = m.group();
            html.append("<a href=\"").append(escape(url)).append("\">").append(escape(url))
                .append("</a>");
            if (firstUrl == null) {
                firstUrl = url;
            }
            last = m.end();
        }
        html.append(escape(plain.substring(last))).append("</html>");
        JLabel label = new JLabel(html.toString());
        if (firstUrl != null) {
            String target = firstUrl;
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.setToolTipText(target);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    browse(target);
                }
            });
        }
        return label;
    }

    private static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                LOG.warning("Unable to open " + url + ": no browser");
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            LOG.warning("Unable to open " + url + ": " + e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("\n", "<br>");
    }
}
