/*
 * An account with the figures about it the clients and pages show: the storage it uses (folders
 * plus archive), the part of that the archive takes, and whether it still has to agree to the
 * terms of service. Details whose figures could not be collected are unknown (sizes -1).
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.security.Account;

import java.io.Serializable;

public class AccountDetails implements Serializable {

    private static final long serialVersionUID = 100L;

    private final Account account;
    private final long spaceUsed;
    private final long archiveSize;
    private final Boolean needsToAgreeToS;

    /**
     * @param account
     *            the account
     * @param spaceUsed
     *            bytes used by the folders and their archives, -1 if unknown
     * @param archiveSize
     *            bytes used by the archives, -1 if unknown
     * @param needsToAgreeToS
     *            true when the account must agree to the current terms of service; null when
     *            the details could not be collected
     */
    public AccountDetails(Account account, long spaceUsed, long archiveSize,
        Boolean needsToAgreeToS)
    {
        this.account = account;
        this.spaceUsed = spaceUsed;
        this.archiveSize = archiveSize;
        this.needsToAgreeToS = needsToAgreeToS;
    }

    public Account getAccount() {
        return account;
    }

    /** @return bytes used by the folders and their archives, -1 if unknown */
    public long getSpaceUsed() {
        return spaceUsed;
    }

    /** @return bytes used by the archives, -1 if unknown */
    public long getArchiveSize() {
        return archiveSize;
    }

    public boolean needsToAgreeToS() {
        return Boolean.TRUE.equals(needsToAgreeToS);
    }

    /** @return true when the figures could not be collected */
    public boolean isUnknown() {
        return needsToAgreeToS == null;
    }

    @Override
    public String toString() {
        return "AccountDetails of " + account + ": " + spaceUsed + " bytes used, archive "
            + archiveSize;
    }
}
