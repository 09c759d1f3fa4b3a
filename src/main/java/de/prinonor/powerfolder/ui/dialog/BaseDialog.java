/*
 * Base of the modal and non-modal dialogs of the desktop parts, plain Swing. A subclass gives the
 * title, an optional icon, the content, the button bar and the default button; open builds the
 * window from them (icon left, content in the middle, buttons below), shows it and, when modal,
 * returns once it is closed; close disposes it. Senior says whose window the dialog belongs to:
 * the program has no main window, so such a dialog is centred on screen. Without a display open
 * returns at once, as if the dialog had been cancelled.
 */
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.UIController;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class BaseDialog extends Loggable {

    /** Whose window the dialog belongs to. */
    public enum Senior {
        /** The main window of the program. */
        MAIN_FRAME
    }

    private final Senior senior;
    private final Controller controller;
    private final boolean modal;
    private JDialog dialog;

    protected BaseDialog(Senior senior, Controller controller, boolean modal) {
        Reject.ifNull(controller, "Controller");
        this.senior = senior;
        this.controller = controller;
        this.modal = modal;
    }

    public abstract String getTitle();

    /** @return the icon left of the content, null for none. */
    protected abstract Icon getIcon();

    protected abstract JComponent getContent();

    /** @return the button Enter presses, null for none. */
    protected abstract JButton getDefaultButton();

    protected abstract Component getButtonBar();

    public Controller getController() {
        return controller;
    }

    public UIController getUIController() {
        return controller.getUIController();
    }

    /** Builds and shows the dialog; a modal one returns when it is closed. */
    public void open() {
        if (GraphicsEnvironment.isHeadless()) {
            logWarning("No display: not showing dialog '" + getTitle() + "'");
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            show();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(this::show);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            logSevere("Unable to show dialog '" + getTitle() + "'", e.getCause());
        }
    }

    /** Closes the dialog if it is open. */
    public void close() {
        if (dialog == null) {
            return;
        }
        JDialog d = dialog;
        dialog = null;
        if (SwingUtilities.isEventDispatchThread()) {
            d.dispose();
        } else {
            SwingUtilities.invokeLater(d::dispose);
        }
    }

    /** @return a cancel button that runs the listener. */
    protected JButton createCancelButton(ActionListener listener) {
        JButton button = new JButton("Cancel");
        button.addActionListener(listener);
        return button;
    }

    private void show() {
        // Senior.MAIN_FRAME: the program shows no main window, so there is no owner.
        JDialog d = new JDialog((java.awt.Frame) null, getTitle(), modal);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        Icon icon = getIcon();
        if (icon != null) {
            panel.add(new JLabel(icon), BorderLayout.WEST);
        }
        panel.add(getContent(), BorderLayout.CENTER);
        Component buttonBar = getButtonBar();
        if (buttonBar != null) {
            panel.add(buttonBar, BorderLayout.SOUTH);
        }
        d.getContentPane().add(panel);
        JButton defaultButton = getDefaultButton();
        if (defaultButton != null) {
            d.getRootPane().setDefaultButton(defaultButton);
        }
        d.pack();
        d.setLocationRelativeTo(null);
        dialog = d;
        logFine("Opening dialog '" + getTitle() + "' of " + senior);
        d.setVisible(true);
    }
}
