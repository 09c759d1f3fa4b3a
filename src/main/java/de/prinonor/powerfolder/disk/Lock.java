/*
 * A lock on a file: who holds it (the node and the account) and since when. While a file is locked
 * by one account, changes of other accounts to it are file conflicts.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;

import java.util.Date;

public class Lock {

    private final FileInfo fileInfo;
    private final MemberInfo memberInfo;
    private final AccountInfo accountInfo;
    private final Date created;

    public Lock(FileInfo fileInfo, MemberInfo memberInfo, AccountInfo accountInfo, Date created) {
        this.fileInfo = fileInfo;
        this.memberInfo = memberInfo;
        this.accountInfo = accountInfo;
        this.created = created != null ? new Date(created.getTime()) : new Date();
    }

    /** @return the locked file. */
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /** @return the node that holds the lock, null if unknown. */
    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    /** @return the account that holds the lock, null if unknown. */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** @return the display name of the locking account, or the nick of the node without one. */
    public String getAccountDisplayName() {
        if (accountInfo != null) {
            return accountInfo.getDisplayName();
        }
        return memberInfo != null ? memberInfo.getNick() : null;
    }

    public Date getCreated() {
        return new Date(created.getTime());
    }

    @Override
    public String toString() {
        return "Lock on " + fileInfo + " by " + getAccountDisplayName() + " since " + created;
    }
}
