/*
 * Checks in memory, with no database, how an account's permissions decide what it may do. Folder
 * access comes from the account's own grants and from its groups' grants, and a stronger mode on a
 * folder answers for the weaker ones. An admin grant answers for global permissions but not for
 * owning a folder. Passwords are set salted and matched only by the same text.
 */
package de.prinonor.powerfolder.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;

import org.junit.jupiter.api.Test;

/** The rules that decide what an account may do. */
class AccountPermissionTest {

    @Test
    void folderAccessComesFromOwnAndGroupPermissionsInModeOrder() {
        FolderInfo docs = FolderInfoFactory.newTopFolder("Docs");
        FolderInfo other = FolderInfoFactory.newTopFolder("Other");
        Account account = new Account("oid-1", "alice");

        // A readWrite grant also answers for read on the same folder, but not for admin, and not
        // for any other folder.
        account.grant(FolderPermission.readWrite(docs));
        assertTrue(account.hasPermission(FolderPermission.read(docs)));
        assertTrue(account.hasPermission(FolderPermission.readWrite(docs)));
        assertFalse(account.hasPermission(FolderPermission.admin(docs)));
        assertFalse(account.hasPermission(FolderPermission.read(other)));

        Group group = new Group("group-1", "Team");
        // The owner grant is on the group only, so the admin check below can only pass through the
        // account's group.
        group.grant(FolderPermission.owner(other));
        account.addGroup(group);
        assertTrue(account.hasPermission(FolderPermission.admin(other)));

        // After revoking readWrite the read check fails too, so read was only implied by the
        // revoked grant.
        account.revoke(FolderPermission.readWrite(docs));
        assertFalse(account.hasPermission(FolderPermission.read(docs)));
    }

    @Test
    void adminHoldsGlobalPermissionsButNotFolderOwnership() {
        Account admin = new Account("oid-2", "admin");
        // The admin grant covers system settings and folder creation, but the check below shows it
        // does not make the admin owner of a folder.
        admin.grant(AdminPermission.INSTANCE);
        assertTrue(admin.hasPermission(SystemSettingsPermission.INSTANCE));
        assertTrue(admin.hasPermission(FolderCreatePermission.INSTANCE));
        assertFalse(admin.hasPermission(FolderPermission.owner(FolderInfoFactory.newTopFolder("X"))));
    }

    @Test
    void passwordIsStoredHashedAndMatchedOnlyByItself() {
        Account account = new Account("oid-3", "bob");
        account.setPasswordSalted("s3cret!Pass");
        // The stored password must not contain the plain text.
        assertFalse(account.getPassword().contains("s3cret"));
        assertTrue(account.passwordMatches("s3cret!Pass".toCharArray()));
        // The text differs from the set password only in the case of one letter, so matching is
        // case-sensitive.
        assertFalse(account.passwordMatches("s3cret!pass".toCharArray()));
    }
}
