/*
 * Modal dialogs of the desktop parts, plain Swing: a message or question with option buttons
 * (genericDialog) and a directory chooser (chooseDirectory). They run on the event dispatch
 * thread, also when called from another thread (which then waits for the answer). Without a
 * display a message is only logged and the dialogs answer as if closed.
 */
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.UIController;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DialogFactory {

    private static final Logger LOG = Logger.getLogger(DialogFactory.class.getName());

    /** Answer of a dialog closed without choosing an option. */
    private static final int CLOSED = JOptionPane.CLOSED_OPTION;

    private DialogFactory() {
    }

    /** Shows the message with an OK button; returns 0 when confirmed, -1 when closed. */
    public static int genericDialog(Controller controller, String title, String message,
        GenericDialogType type)
    {
        return genericDialog(controller, title, message, null, -1, type);
    }

    /**
     * Shows the message with one button per option, the default option preselected; without
     * options with an OK button.
     *
     * @return the index of the chosen option, -1 when the dialog was closed
     */
    public static int genericDialog(Controller controller, String title, String message,
        String[] options, int defaultOption, GenericDialogType type)
    {
        if (GraphicsEnvironment.isHeadless() || controller.isShuttingDown()) {
            LOG.warning(title + ": " + message);
            return CLOSED;
        }
        Object initial = options != null && defaultOption >= 0 && defaultOption < options.length
            ? options[defaultOption] : null;
        Integer choice = onEventThread(() -> JOptionPane.showOptionDialog(null, message, title,
            JOptionPane.DEFAULT_OPTION, type.getMessageType(), null, options, initial));
        return choice != null ? choice : CLOSED;
    }

    /**
     * Lets the user choose directories, starting in the initial one. The program has no main
     * window, so the chooser is centred on screen.
     *
     * @return the chosen directories; empty when cancelled
     */
    public static List<Path> chooseDirectory(UIController uiController, Path initialDirectory,
        boolean multiSelectionEnabled)
    {
        if (GraphicsEnvironment.isHeadless()) {
            return Collections.emptyList();
        }
        List<Path> chosen = onEventThread(() -> {
            JFileChooser chooser = new JFileChooser(
                initialDirectory != null ? initialDirectory.toFile() : null);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setMultiSelectionEnabled(multiSelectionEnabled);
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                return Collections.<Path>emptyList();
            }
            List<Path> selection = new ArrayList<>();
            if (multiSelectionEnabled) {
                for (File file : chooser.getSelectedFiles()) {
                    selection.add(file.toPath());
                }
            } else if (chooser.getSelectedFile() != null) {
                selection.add(chooser.getSelectedFile().toPath());
            }
            return selection;
        });
        return chosen != null ? chosen : Collections.emptyList();
    }

    private static <T> T onEventThread(Supplier<T> dialog) {
        if (SwingUtilities.isEventDispatchThread()) {
            return dialog.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(dialog.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            LOG.warning("Unable to show dialog: " + e.getCause());
        }
        return result.get();
    }
}
