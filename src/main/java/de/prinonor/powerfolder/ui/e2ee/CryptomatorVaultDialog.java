/*
 * Modal dialog that guides the user through creating a vault with the external app in a given
 * target dir and returns that dir once it holds a vault file. waitForVault copies the vault name
 * to the clipboard, launches the app and starts a one-second Swing timer before open().
 * checkVault, run by that timer on the event dispatch thread, closes the dialog as soon as the
 * vault file appears. selectManually instead lets the user pick any dir that holds a vault. Both
 * set vaultDir, which waitForVault returns; cancelling leaves it null.
 */
package de.prinonor.powerfolder.ui.e2ee;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.dialog.BaseDialog;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.ui.util.LinkedTextBuilder;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Walks the user through creating a vault with Cryptomator and waits for the
 * vault to appear in the expected dir.
 */
public class CryptomatorVaultDialog extends BaseDialog {

    /**
     * Poll interval in milliseconds for checking whether the vault file has appeared.
     */
    private static final int POLL_MILLIS = 1000;

    /**
     * Parent of the expected dir: where the user is told to create the vault, and the start dir of
     * the manual chooser.
     */
    private final Path location;
    /**
     * Last element of the expected dir, shown as the name the user should give the vault so that
     * it ends up at expectedVaultDir.
     */
    private final String vaultName;
    private final Path expectedVaultDir;

    /**
     * A Swing timer, so checkVault runs on the event dispatch thread.
     */
    private final Timer pollTimer;

    private JButton openCryptomatorButton;

    /**
     * Non-null after #waitForVault, when the vault has been found or
     * selected.
     */
    private Path vaultDir;

    /**
     * @param expectedVaultDir
     *            the dir in which the vault has to be created
     */
    public CryptomatorVaultDialog(Controller controller, Path expectedVaultDir) {
        super(BaseDialog.Senior.MAIN_FRAME, controller, true);
        // toAbsolutePath first so a relative single-name path still has a parent; the path must
        // not be a root, whose file name is null.
        this.location = expectedVaultDir.toAbsolutePath().getParent();
        this.vaultName = expectedVaultDir.getFileName().toString();
        this.expectedVaultDir = expectedVaultDir;
        // Created here but only started by waitForVault.
        this.pollTimer = new Timer(POLL_MILLIS, event -> checkVault());
    }

    /**
     * Opens the dialog and waits for the vault.
     *
     * @return the folder containing the vault; {@code null} when the dialog
     *         was cancelled or closed
     */
    public Path waitForVault() {
        // Copied up front so the name can be pasted directly into the app.
        copyToClipboard(vaultName);
        // The warning is queued on the event dispatch thread instead of being shown before the
        // dialog opens.
        if (!CryptomatorSupport.launch()) {
            // Noninvasive, the user can proceed nonetheless
            SwingUtilities.invokeLater(this::showStartFailed);
        }
        pollTimer.start();
        try {
            // The timer is stopped after open() returns in every case, even if it throws.
            open();
        } finally {
            pollTimer.stop();
        }
        // Null unless checkVault or selectManually accepted a vault.
        return vaultDir;
    }

    @Override
    public String getTitle() {
        return Translation.get("e2ee.create.title");
    }

    @Override
    protected Icon getIcon() {
        return null;
    }

    @Override
    protected JComponent getContent() {
        // Seven columns hold the number, label, growing value and button with gaps between; of the
        // 13 rows, the odd ones hold the heading, five steps and the waiting line.
        FormLayout layout = new FormLayout(
            "right:pref, 4dlu, pref, 4dlu, fill:pref:grow, 4dlu, pref",
            "pref, 9dlu, pref, 6dlu, pref, 6dlu, pref, 6dlu, pref, 6dlu, "
                + "pref, 12dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        JLabel heading = new JLabel(Translation.get("e2ee.create.heading"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD,
            heading.getFont().getSize2D() * 1.15f));
        builder.add(heading, cc.xyw(1, 1, 7));

        JButton openCryptomatorButton = new JButton(
            Translation.get("e2ee.create.open_cryptomator"));
        openCryptomatorButton.addActionListener(event -> {
            if (!CryptomatorSupport.launch()) {
                showStartFailed();
            }
        });
        // Each addStep gets row + 2 and returns the row it used, so the steps land on rows 3, 5,
        // 7, 9 and 11 and the waiting line on 13.
        int row = 3;
        addNumber(builder, cc, row, 1);
        builder.add(new JLabel(Translation.get("e2ee.create.step_open")),
            cc.xyw(3, row, 3));
        builder.add(openCryptomatorButton, cc.xy(7, row));

        row = addStep(builder, cc, row + 2, 2, LinkedTextBuilder
            .textLabel(Translation.get("e2ee.create.step_add")), null);
        row = addStep(builder, cc, row + 2, 3,
            new JLabel(Translation.get("e2ee.create.step_name")), vaultName);
        row = addStep(builder, cc, row + 2, 4,
            new JLabel(Translation.get("e2ee.create.step_location")),
            location.toString());
        row = addStep(builder, cc, row + 2, 5, LinkedTextBuilder
            .textLabel(Translation.get("e2ee.create.step_password")), null);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        // The fixed width of 48 keeps the indeterminate bar a short strip beside the waiting text.
        progressBar.setPreferredSize(new Dimension(48,
            progressBar.getPreferredSize().height));
        JPanel waiting = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        waiting.setOpaque(false);
        waiting.add(progressBar);
        waiting.add(Box.createHorizontalStrut(8));
        waiting.add(new JLabel(Translation.get("e2ee.create.waiting")));
        builder.add(waiting, cc.xyw(1, row + 2, 7));
        return builder.getPanel();
    }

    private static int addStep(PanelBuilder builder, CellConstraints cc,
        int row, int number, JLabel label, String copyable) {
        addNumber(builder, cc, row, number);
        // Without a copyable value the label spans columns 3 to 7; otherwise the label, bold value
        // and copy button take columns 3, 5 and 7.
        if (copyable == null) {
            builder.add(label, cc.xyw(3, row, 5));
            return row;
        }
        JLabel value = new JLabel(copyable);
        value.setFont(value.getFont().deriveFont(Font.BOLD));
        JButton copyButton = new JButton(Translation.get("e2ee.create.copy"));
        copyButton.addActionListener(event -> copyToClipboard(copyable));
        builder.add(label, cc.xy(3, row));
        builder.add(value, cc.xy(5, row));
        builder.add(copyButton, cc.xy(7, row));
        return row;
    }

    private static void addNumber(PanelBuilder builder, CellConstraints cc,
        int row, int number) {
        JLabel numberLabel = new JLabel(number + ".");
        numberLabel.setFont(numberLabel.getFont().deriveFont(Font.BOLD));
        // Top-aligned so the number lines up with the first line of a label that wraps.
        builder.add(numberLabel, cc.xy(1, row, "right, top"));
    }

    private static void copyToClipboard(String text) {
        // A null owner means no callback when the clipboard contents are later replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(text), null);
    }

    private void showStartFailed() {
        DialogFactory.genericDialog(getController(), getTitle(),
            Translation.get("e2ee.create.start_failed"),
            GenericDialogType.WARN);
    }

    @Override
    protected JButton getDefaultButton() {
        return null;
    }

    @Override
    protected Component getButtonBar() {
        JButton selectManually = new JButton(
            Translation.get("e2ee.create.select_manually"));
        selectManually.addActionListener(event -> selectManually());
        return ButtonBarFactory.buildCenteredBar(selectManually,
            createCancelButton(event -> close()));
    }

    private void checkVault() {
        // Ignores timer ticks that arrive after a result was already set.
        if (vaultDir != null) {
            return;
        }
        // Only the expected dir is polled; a vault created anywhere else must be picked with
        // selectManually.
        if (CryptomatorSupport.hasVault(expectedVaultDir)) {
            vaultDir = expectedVaultDir;
            close();
        }
    }

    private void selectManually() {
        // Polling pauses while the chooser is open so a tick cannot close the dialog underneath
        // it.
        pollTimer.stop();
        try {
            List<Path> selection = DialogFactory
                .chooseDirectory(getUIController(), location, false);
            if (selection == null || selection.isEmpty()) {
                return;
            }
            Path selected = selection.get(0);
            // The chosen dir itself must hold the vault file; unlike CryptomatorSupport.vaultRoot,
            // subdirs are not searched.
            if (!CryptomatorSupport.hasVault(selected)) {
                DialogFactory.genericDialog(getController(), getTitle(),
                    Translation.get("e2ee.create.no_vault_in",
                        selected.toAbsolutePath().toString()),
                    GenericDialogType.ERROR);
                return;
            }
            vaultDir = selected;
            close();
        } finally {
            // Polling resumes after a cancelled chooser or a rejected dir, but not once a vault
            // was accepted and the dialog closed.
            if (vaultDir == null) {
                pollTimer.start();
            }
        }
    }
}
