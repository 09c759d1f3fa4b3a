/*
 * One permission entry of a repository node: {"authorityId", "name", "accessStatus"}.
 * getAuthorityId is the authority (account or group id), getName the role name and
 * getAccessStatus the access status ("ALLOWED" or "DENIED").
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {

    @JsonProperty("authorityId")
    private String authorityId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("accessStatus")
    private String accessStatus;

    public String getAuthorityId() {
        return authorityId;
    }

    public String getName() {
        return name;
    }

    public String getAccessStatus() {
        return accessStatus;
    }
}
