/*
 * The short form of a group in autocomplete suggestions: its id, name, display name and
 * organization.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.security.Group;

import org.json.JSONObject;

public class AutoCompleteGroupJSONConvert implements JSONConverter<Group> {

    @Override
    public JSONObject convert(Group group) {
        JSONObject json = new JSONObject();
        json.put("ID", group.getOID());
        json.put("name", group.getName());
        json.put("displayName", group.getDisplayName());
        json.put("organizationID",
            group.getOrganizationOID() != null ? group.getOrganizationOID() : "");
        return json;
    }
}
