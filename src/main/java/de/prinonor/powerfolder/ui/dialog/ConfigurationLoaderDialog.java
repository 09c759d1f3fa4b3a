/*
 * Modal dialog of the desktop client that asks for the address of the user's server. The
 * address (a host name or a URL) becomes the CONFIG_URL setting: a bare server address points at
 * the client profile the server publishes under /client_deployment/Default.config. The profile is
 * loaded and merged at once; on success the config is saved and the dialog closes, on failure the
 * old CONFIG_URL is restored and the dialog stays open with the error. Cancel changes nothing.
 */
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class ConfigurationLoaderDialog extends Loggable {

    /** Where a server publishes its client profile (the deployment dir of its web server). */
    private static final String CLIENT_PROFILE_PATH = "/client_deployment/Default.config";

    private final Controller controller;
    private final String initialAddress;

    private JDialog dialog;
    private JTextField addressField;
    private JLabel statusLabel;
    private JButton okButton;
    private JButton cancelButton;

    public ConfigurationLoaderDialog(Controller controller) {
        this(controller, null);
    }

    /**
     * @param configURLs
     *            the config URL(s) to offer for editing (e.g. ones that failed to load); without
     *            them the configured server host is offered.
     */
    public ConfigurationLoaderDialog(Controller controller, String configURLs) {
        this.controller = controller;
        this.initialAddress = StringUtils.isNotBlank(configURLs)
            ? configURLs : ConfigurationEntry.SERVER_HOST.getValue(controller);
    }

    /** Shows the dialog and returns when it is closed. Without a display it returns at once. */
    public void openAndWait() {
        if (GraphicsEnvironment.isHeadless()) {
            logWarning("No display: not asking for the server address");
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            build().setVisible(true);
            return;
        }
        try {
            // The modal dialog blocks inside, so this returns when it is closed.
            SwingUtilities.invokeAndWait(() -> build().setVisible(true));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            logSevere("Unable to show the server address dialog", e.getCause());
        }
    }

    private JDialog build() {
        dialog = new JDialog((java.awt.Frame) null, "Connect to server", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        addressField = new JTextField(initialAddress == null ? "" : initialAddress, 32);
        statusLabel = new JLabel(" ");
        okButton = new JButton("OK");
        okButton.addActionListener(e -> load());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dialog.dispose());

        JPanel fields = new JPanel(new BorderLayout(0, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        fields.add(new JLabel("Server address (e.g. files.example.com):"), BorderLayout.NORTH);
        fields.add(addressField, BorderLayout.CENTER);
        fields.add(statusLabel, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        dialog.getContentPane().add(fields, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        return dialog;
    }

    /** Sets CONFIG_URL from the address and loads it off the event thread. */
    private void load() {
        String address = addressField.getText().trim();
        if (address.isEmpty()) {
            statusLabel.setText("Please enter the address of your server.");
            return;
        }
        String configURLs = toConfigURLs(address);
        String previous = ConfigurationEntry.CONFIG_URL.getValue(controller);
        setEnabled(false);
        statusLabel.setText("Loading configuration...");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                ConfigurationEntry.CONFIG_URL.setValue(controller, configURLs);
                if (ConfigurationLoader.loadAndMergeConfigURL(controller)) {
                    controller.saveConfig();
                    return true;
                }
                ConfigurationEntry.CONFIG_URL.setValue(controller, previous);
                return false;
            }

            @Override
            protected void done() {
                boolean loaded = false;
                try {
                    loaded = get();
                } catch (InterruptedException | ExecutionException e) {
                    logWarning("Loading configuration from " + configURLs + " failed: " + e);
                }
                if (loaded) {
                    dialog.dispose();
                    return;
                }
                setEnabled(true);
                statusLabel.setText("Unable to load the configuration from " + configURLs);
            }
        }.execute();
    }

    private void setEnabled(boolean enabled) {
        addressField.setEnabled(enabled);
        okButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        dialog.setDefaultCloseOperation(enabled
            ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Each comma-separated address becomes a URL: https when no scheme is given, and the client
     * profile path when the URL names no path.
     */
    static String toConfigURLs(String addresses) {
        List<String> urls = new ArrayList<>();
        for (String address : addresses.split(",")) {
            String url = address.trim();
            if (url.isEmpty()) {
                continue;
            }
            if (!url.contains("://")) {
                url = "https://" + url;
            }
            String path;
            try {
                path = URI.create(url).getPath();
            } catch (IllegalArgumentException e) {
                path = null;
            }
            if (StringUtils.isBlank(path) || "/".equals(path)) {
                url = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                    + CLIENT_PROFILE_PATH;
            }
            urls.add(url);
        }
        return String.join(",", urls);
    }
}
