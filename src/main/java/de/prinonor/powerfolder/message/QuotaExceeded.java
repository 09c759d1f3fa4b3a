/*
 * Tells a node that its upload of a file was stopped because the folder owner's storage is full.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;

public class QuotaExceeded extends Message {

    private static final long serialVersionUID = 100L;

    private final FileInfo file;
    private final AccountInfo account;

    /**
     * @param file
     *            the file whose upload was stopped
     * @param account
     *            the account whose storage is full
     */
    public QuotaExceeded(FileInfo file, AccountInfo account) {
        this.file = file;
        this.account = account;
    }

    public FileInfo getFile() {
        return file;
    }

    public AccountInfo getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "QuotaExceeded of " + account + " for " + file;
    }
}
