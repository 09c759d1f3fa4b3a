/*
 * How important a notice is; it chooses the icon the notice is shown with.
 */
package de.prinonor.powerfolder.ui.notices;

import javax.swing.JOptionPane;

public enum NoticeSeverity {

    /** Something the user may want to act on, nothing went wrong. */
    INFORMATION(JOptionPane.INFORMATION_MESSAGE);

    private final int messageType;

    NoticeSeverity(int messageType) {
        this.messageType = messageType;
    }

    /** @return the JOptionPane message type showing the severity's icon. */
    public int getMessageType() {
        return messageType;
    }
}
