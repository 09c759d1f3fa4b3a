/*
 * The group JSON of the web API on the running server: member and folder counts with a capped
 * member preview that says it is truncated, and how many administer the group.
 */
package de.prinonor.powerfolder.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;

import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroupJSONConverterTest {

    @TempDir
    Path dir;

    @Test
    void writesCountsCappedMembersAndAdmins() throws Exception {
        try (TestServer server = TestServer.start(dir, Map.of())) {
            Group team = new Group("Team");
            FolderInfo folder = FolderInfoFactory.newTopFolder("group-folder-1", "Team files");
            server.db().getFolderInfoDAO().store(folder);
            team.grant(FolderPermission.readWrite(folder));
            server.db().getGroupDAO().store(team);
            // Sixteen members is one more than the preview's 15 entries. This makes
            // accountsTruncated true while nAccounts still counts all 16.
            for (int i = 0; i < 16; i++) {
                Account member = server.createAccount("member" + i, "Member-Pw1!", false);
                member.addGroup(team);
                // Only member0 gets the group admin permission, which gives nAdmins 1.
                if (i == 0) {
                    member.grant(new GroupAdminPermission(team));
                }
                // The account is stored after the group and permission are added, so the stored
                // account carries both.
                server.db().getAccountDAO().store(member);
            }

            JSONObject json = new GroupJSONConverter(server.controller()).convert(team, null);
            assertEquals("Team", json.getString("name"));
            assertEquals(16, json.getInt("nAccounts"));
            // The preview holds 15 of the 16 members, and accountsTruncated marks the shortfall.
            assertEquals(15, json.getJSONArray("accounts").length());
            assertTrue(json.getBoolean("accountsTruncated"));
            assertEquals(1, json.getInt("nAdmins"));
            // The group's single readWrite grant on the one folder gives nFolder 1.
            assertEquals(1, json.getInt("nFolder"));
        }
    }
}
