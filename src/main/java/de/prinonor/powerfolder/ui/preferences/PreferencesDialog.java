/*
 * Preferences window of the desktop program: one row per plugin that has options, with a button
 * that opens the plugin's options (Plugin.showOptionsDialog with this dialog). The window is the
 * parent of what the plugins open from it. Desktop only: it needs a display.
 */
package de.prinonor.powerfolder.ui.preferences;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.Plugin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class PreferencesDialog {

    private final Controller controller;
    private JDialog dialog;

    public PreferencesDialog(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /** @return the window, built on the first call. */
    public JDialog getDialog() {
        if (dialog == null) {
            dialog = build();
        }
        return dialog;
    }

    /** Shows the window (modal: returns when it is closed). */
    public void open() {
        JDialog d = getDialog();
        d.pack();
        d.setLocationRelativeTo(null);
        d.setVisible(true);
    }

    public void close() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    private JDialog build() {
        JDialog d = new JDialog((java.awt.Frame) null, "Preferences", true);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel rows = new JPanel(new GridLayout(0, 1, 4, 4));
        rows.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (controller.getPluginManager() != null) {
            for (Plugin plugin : controller.getPluginManager().getPlugins()) {
                if (!plugin.hasOptionsDialog()) {
                    continue;
                }
                JPanel row = new JPanel(new BorderLayout(8, 0));
                row.add(new JLabel(plugin.getName() + ": " + plugin.getDescription()),
                    BorderLayout.CENTER);
                JButton options = new JButton("Options...");
                options.addActionListener(e -> plugin.showOptionsDialog(this));
                row.add(options, BorderLayout.EAST);
                rows.add(row);
            }
        }
        if (rows.getComponentCount() == 0) {
            rows.add(new JLabel("No plugin has options."));
        }
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> close());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        d.getContentPane().add(rows, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        return d;
    }
}
