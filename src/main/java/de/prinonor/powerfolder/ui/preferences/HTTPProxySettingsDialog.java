/*
 * Dialog of the desktop program that edits the HTTP proxy the program's HTTP clients go through
 * (Util.createHttpClientBuilder): host, port, username and password (ConfigurationEntry
 * HTTP_PROXY_*). OK checks the port (1-65535, empty for the default), stores the values (a blank
 * field removes its setting, the password is kept obfuscated and only replaced when changed) and
 * saves the config; Cancel changes nothing.
 */
package de.prinonor.powerfolder.ui.preferences;

import com.jgoodies.forms.factories.ButtonBarFactory;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.dialog.BaseDialog;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal proxy editor built on BaseDialog. The constructor fills the fields from the config once,
 * getContent lays them out in a grid, and OK runs save, which writes the entries and the config
 * before closing; Cancel only closes.
 */
public class HTTPProxySettingsDialog extends BaseDialog {

    /**
     * The fields are made with the instance, not in getContent, so the constructor can fill them
     * before the window is built and save can read them after.
     */
    private final JTextField hostField = new JTextField(24);
    private final JTextField portField = new JTextField(6);
    private final JTextField usernameField = new JTextField(16);
    private final JPasswordField passwordField = new JPasswordField(16);
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * Also the default button handed to BaseDialog, so Enter in any field runs save.
     */
    private final JButton okButton = new JButton("OK");
    /** The stored password, shown as it is in the field; unchanged it is not stored again. */
    private final char[] storedPassword;

    public HTTPProxySettingsDialog(Controller controller) {
        super(Senior.MAIN_FRAME, controller, true);
        hostField.setText(valueOf(ConfigurationEntry.HTTP_PROXY_HOST));
        portField.setText(valueOf(ConfigurationEntry.HTTP_PROXY_PORT));
        usernameField.setText(valueOf(ConfigurationEntry.HTTP_PROXY_USERNAME));
        String obfuscated = ConfigurationEntry.HTTP_PROXY_PASSWORD.getValue(controller);
        // A blank setting gives an empty password; otherwise LoginUtil decodes the text, and a
        // null result makes the setting's text itself the password.
        char[] password = StringUtils.isBlank(obfuscated) ? new char[0]
            : LoginUtil.deobfuscate(obfuscated);
        // A value that is no obfuscated text is the plain password (see Util).
        storedPassword = password != null ? password : obfuscated.toCharArray();
        // The field starts with exactly storedPassword, so save can tell an untouched field by
        // comparing char for char.
        passwordField.setText(new String(storedPassword));
        okButton.addActionListener(e -> save());
    }

    @Override
    public String getTitle() {
        return "HTTP proxy settings";
    }

    @Override
    protected Icon getIcon() {
        return null;
    }

    @Override
    protected JComponent getContent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        // Rows 0 to 3 hold a label in column 0 and its field in column 1; rows 4 and 5 span both
        // columns for the hint and the status line.
        addRow(panel, c, 0, "Proxy host:", hostField);
        addRow(panel, c, 1, "Proxy port:", portField);
        addRow(panel, c, 2, "Username:", usernameField);
        addRow(panel, c, 3, "Password:", passwordField);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        panel.add(new JLabel("Leave the host empty to connect directly."), c);
        c.gridy = 5;
        panel.add(statusLabel, c);
        return panel;
    }

    @Override
    protected JButton getDefaultButton() {
        return okButton;
    }

    @Override
    protected Component getButtonBar() {
        // Cancel writes nothing, because values reach the config only in save.
        return ButtonBarFactory.buildOKCancelBar(okButton, createCancelButton(e -> close()));
    }

    private static void addRow(JPanel panel, GridBagConstraints c, int row, String label,
        JComponent field)
    {
        // The constraints object is shared by all rows, so each setting is reset here; fill NONE
        // keeps the label at its own width, HORIZONTAL lets the field fill its cell.
        c.gridwidth = 1;
        c.gridy = row;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }

    /**
     * A missing setting shows as empty text, so save's empty check removes it again instead of
     * storing anything.
     */
    private String valueOf(ConfigurationEntry entry) {
        String value = entry.getValue(getController());
        return value != null ? value : "";
    }

    /** Checks and stores the settings, then closes; a bad port keeps the dialog open. */
    private void save() {
        String port = portField.getText().trim();
        // An empty port is allowed and removes the setting. "8080" passes; "0", "70000" or "80a"
        // (parse fails, so -1) show the message and return before anything is stored, keeping the
        // dialog open.
        if (!port.isEmpty()) {
            int number;
            try {
                number = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                number = -1;
            }
            if (number < 1 || number > 65535) {
                statusLabel.setText("The port must be a number from 1 to 65535.");
                return;
            }
        }
        Controller controller = getController();
        // Values are trimmed first, so a field of only spaces removes its setting.
        store(ConfigurationEntry.HTTP_PROXY_HOST, hostField.getText().trim());
        store(ConfigurationEntry.HTTP_PROXY_PORT, port);
        store(ConfigurationEntry.HTTP_PROXY_USERNAME, usernameField.getText().trim());
        char[] password = passwordField.getPassword();
        // Empty removes the password, changed characters store it encoded by LoginUtil, and an
        // untouched field stores nothing.
        if (password.length == 0) {
            ConfigurationEntry.HTTP_PROXY_PASSWORD.removeValue(controller);
        } else if (!Arrays.equals(password, storedPassword)) {
            ConfigurationEntry.HTTP_PROXY_PASSWORD.setValue(controller,
                LoginUtil.obfuscate(password));
        }
        LoginUtil.clear(password);
        controller.saveConfig();
        // The log names only host and port, e.g. "proxy.local:3128", never the username or
        // password.
        logInfo("HTTP proxy settings saved: "
            + (StringUtils.isBlank(hostField.getText()) ? "direct connection"
                : hostField.getText().trim() + (port.isEmpty() ? "" : ":" + port)));
        // Closing comes after saveConfig, so a modal open returns only once the settings are
        // written.
        close();
    }

    private void store(ConfigurationEntry entry, String value) {
        if (value.isEmpty()) {
            entry.removeValue(getController());
        } else {
            entry.setValue(getController(), value);
        }
    }
}
