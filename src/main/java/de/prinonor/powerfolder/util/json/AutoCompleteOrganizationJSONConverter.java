/*
 * The short form of an organization in autocomplete suggestions: its id and name.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.security.Organization;

import org.json.JSONObject;

public class AutoCompleteOrganizationJSONConverter implements JSONConverter<Organization> {

    @Override
    public JSONObject convert(Organization organization) {
        JSONObject json = new JSONObject();
        json.put("ID", organization.getOID());
        json.put("name", organization.getName() != null ? organization.getName() : "");
        return json;
    }
}
