/*
 * Whether file links must carry a password (setting FILE_LINK_PASSWORD_POLICY, by constant name):
 * OPTIONAL leaves it to the link's creator, REQUIRED refuses the use of a link without one.
 */
package de.prinonor.powerfolder;

public enum FileLinkPasswordPolicy {
    OPTIONAL, REQUIRED
}
