/*
 * The short form of an account in autocomplete suggestions: its id, username, display name,
 * primary email and organization.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.security.Account;

import org.json.JSONObject;

public class AutoCompleteAccountJSONConvert implements JSONConverter<Account> {

    @Override
    public JSONObject convert(Account account) {
        JSONObject json = new JSONObject();
        json.put("ID", account.getOID());
        json.put("username", account.getUsername());
        json.put("displayName", account.getDisplayName());
        json.put("email", account.getEmail() != null ? account.getEmail() : "");
        json.put("organizationID",
            account.getOrganizationOID() != null ? account.getOrganizationOID() : "");
        return json;
    }
}
