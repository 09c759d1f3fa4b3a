/*
 * The answer of AccountService.updateEmails: the status (NO_CONTENT: nothing changed; OK: the
 * addresses were changed; ACCEPTED: new addresses wait for their confirmation mail; FORBIDDEN: an
 * address belongs to another account), the addresses of the account afterwards and, with
 * ACCEPTED or FORBIDDEN, the type of the answer ("verification" or "in_use").
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.StatusCode;

import java.io.Serializable;
import java.util.Set;

public class UpdateEmailResponse implements Serializable {

    private static final long serialVersionUID = 100L;

    private final StatusCode status;
    private final Set<String> emails;
    private final String type;

    public UpdateEmailResponse(StatusCode status, Set<String> emails, String type) {
        this.status = status;
        this.emails = emails;
        this.type = type;
    }

    public StatusCode getStatus() {
        return status;
    }

    public Set<String> getEmails() {
        return emails;
    }

    /** @return what the status is about, null for none */
    public String getType() {
        return type;
    }
}
