/*
 * The notices the program leaves for the user. handleNotice logs a notice and shows it: a small
 * window with its title and summary that offers to run its action ("Open") or to dismiss it.
 * Without a display the notice is only logged.
 */
package de.prinonor.powerfolder.ui.notices;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class NoticesModel extends Loggable {

    private static final String OPEN = "Open";
    private static final String DISMISS = "Dismiss";

    private final Controller controller;

    public NoticesModel(Controller controller) {
        this.controller = controller;
    }

    /** Shows the notice to the user. */
    public void handleNotice(RunnableNotice notice) {
        logInfo(notice.toString());
        if (GraphicsEnvironment.isHeadless() || controller.isShuttingDown()) {
            return;
        }
        SwingUtilities.invokeLater(() -> show(notice));
    }

    private static void show(RunnableNotice notice) {
        JOptionPane pane = new JOptionPane(notice.getSummary(),
            notice.getSeverity().getMessageType(), JOptionPane.DEFAULT_OPTION, null,
            new Object[]{OPEN, DISMISS}, OPEN);
        JDialog dialog = pane.createDialog(null, notice.getTitle());
        dialog.setModal(false);
        dialog.setAlwaysOnTop(true);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            Object value = pane.getValue();
            if (value == JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }
            dialog.dispose();
            if (OPEN.equals(value)) {
                notice.run();
            }
        });
        dialog.setVisible(true);
    }
}
