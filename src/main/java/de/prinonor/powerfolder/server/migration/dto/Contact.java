/*
 * One permission entry of a repository node: {"authorityId", "name", "accessStatus"}.
 * getFirstName is the authority (account or group id), getLastName the role name and getEmail
 * the access status ("ALLOWED" or "DENIED").
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {

    @JsonProperty("authorityId")
    private String firstName;

    @JsonProperty("name")
    private String lastName;

    @JsonProperty("accessStatus")
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
