/*
 * A node (folder or file) of the repository REST API: getTitle is the node id, getAuthor its name,
 * isFolder tells folders from files, getPermissions its permissions when asked for with
 * include=permissions. A node whose permissions do not inherit from its parent counts as having
 * broken permissions: its access differs from the site's.
 */
package de.prinonor.powerfolder.server.migration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDetails {

    @JsonProperty("id")
    private String title;

    @JsonProperty("name")
    private String author;

    @JsonProperty("isFolder")
    private boolean folder;

    @JsonProperty("permissions")
    private Permissions permissions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    /** @return true when the node has permissions and they do not inherit from its parent. */
    @JsonIgnore
    public boolean hasBrokenPermissions() {
        return permissions != null && !permissions.isInheritanceEnabled();
    }

    /** The permissions of a node: whether it inherits, and the entries set on it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Permissions {

        @JsonProperty("isInheritanceEnabled")
        private boolean inheritanceEnabled = true;

        @JsonProperty("locallySet")
        private List<Contact> entries;

        public boolean isInheritanceEnabled() {
            return inheritanceEnabled;
        }

        /** @return the entries set on the node itself (not those inherited), or null. */
        public List<Contact> getEntries() {
            return entries;
        }
    }
}
