/*
 * Kind of a message dialog of DialogFactory: it chooses the icon the message is shown with.
 */
package de.prinonor.powerfolder.ui.dialog;

import javax.swing.JOptionPane;

public enum GenericDialogType {

    WARN(JOptionPane.WARNING_MESSAGE),
    QUESTION(JOptionPane.QUESTION_MESSAGE),
    ERROR(JOptionPane.ERROR_MESSAGE);

    private final int messageType;

    GenericDialogType(int messageType) {
        this.messageType = messageType;
    }

    /** @return the JOptionPane message type of the kind. */
    public int getMessageType() {
        return messageType;
    }
}
