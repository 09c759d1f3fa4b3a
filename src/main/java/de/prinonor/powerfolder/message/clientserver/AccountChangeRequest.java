/*
 * Asks to change the caller's own account: first name, surname, telephone and email addresses.
 * A null value leaves that part unchanged.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

import java.util.Collection;

public class AccountChangeRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String firstname;
    private final String surname;
    private final String telephone;
    private final Collection<String> emails;

    public AccountChangeRequest(String firstname, String surname, String telephone,
        Collection<String> emails)
    {
        this.firstname = firstname;
        this.surname = surname;
        this.telephone = telephone;
        this.emails = emails;
    }

    /** @return the new first name, null to keep it */
    public String getFirstname() {
        return firstname;
    }

    /** @return the new surname, null to keep it */
    public String getSurname() {
        return surname;
    }

    /** @return the new telephone number, null to keep it */
    public String getTelephone() {
        return telephone;
    }

    /** @return all email addresses the account shall have, null to keep them */
    public Collection<String> getEmails() {
        return emails;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
