/*
 * The licence bean: what LicenseKeyParser read from key text and email (key id, limits, dates,
 * installation type, validity), plus the key file content it came from. The key generation
 * request of LicenseKeyServlet fills the same bean under its own names (computers, type, GB space).
 * Limits of 0 or less mean "no limit"; a missing end date means a perpetual key.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LicenseKey {

    /** Installation type as written in the key text (versions 2-4). */
    public enum InstallationType {
        PRO, COMMUNITY
    }

    /**
     * Installation type under the name of key requests. Persisted in invoice files: keep its
     * name and the constant names.
     */
    public enum LicenseKeyInfo {
        PRO, COMMUNITY
    }

    /** Key ids that are never valid, whatever their signature. */
    private static final Set<String> BLOCKED_KEY_IDS = Set.of();

    private String key;
    private String keyId;
    private String email;
    private String orderNumber;
    private int maxComputers;
    private int maxSubDevices;
    private int maxUsers;
    private int allowedGB;
    private Date validFrom;
    private Date validTo;
    private boolean valid;
    private boolean expired;
    private String fileContent;
    private String updateUsername;
    private String updatePassword;
    private InstallationType installationType;

    public static boolean isBlocked(String keyId) {
        return keyId != null && BLOCKED_KEY_IDS.contains(keyId.trim());
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getMaxComputers() {
        return maxComputers;
    }

    public void setMaxComputers(int maxComputers) {
        this.maxComputers = maxComputers;
    }

    public int getMaxSubDevices() {
        return maxSubDevices;
    }

    public void setMaxSubDevices(int maxSubDevices) {
        this.maxSubDevices = maxSubDevices;
    }

    /** @return computers plus sub-devices; 0 or less means no device limit. */
    public int getMaxDevices() {
        return maxComputers + Math.max(0, maxSubDevices);
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public boolean isUserLimited() {
        return maxUsers > 0;
    }

    public int getAllowedGB() {
        return allowedGB;
    }

    public void setAllowedGB(int allowedGB) {
        this.allowedGB = allowedGB;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /** @return days from the start (or today) to the end date; -1 for a perpetual key. */
    public int getValidityDays() {
        if (validTo == null) {
            return -1;
        }
        long from = validFrom != null ? validFrom.getTime() : System.currentTimeMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(validTo.getTime() - from);
    }

    /** @return whole days until the end date (negative once expired); MAX_VALUE if perpetual. */
    public int getDaysLeft() {
        if (validTo == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floorDiv(validTo.getTime() - System.currentTimeMillis(),
            TimeUnit.DAYS.toMillis(1));
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    /** @return the key file content, or the bare key text when the key came without a file. */
    public String getKeyText() {
        return fileContent != null ? fileContent : key;
    }

    public String getUpdateUsername() {
        return updateUsername;
    }

    public void setUpdateUsername(String updateUsername) {
        this.updateUsername = updateUsername;
    }

    public String getUpdatePassword() {
        return updatePassword;
    }

    public void setUpdatePassword(String updatePassword) {
        this.updatePassword = updatePassword;
    }

    public InstallationType getInstallationType() {
        return installationType;
    }

    public void setInstallationType(InstallationType installationType) {
        this.installationType = installationType;
    }

    public boolean isCommunityEdition() {
        return installationType == InstallationType.COMMUNITY;
    }

    /** A trial is a time-limited key that was not bought: it has an end date, no order number. */
    public boolean isTrial() {
        return validTo != null && StringUtils.isBlank(orderNumber);
    }

    /** A trial key may be handed out again to the same email instead of generating a new one. */
    public boolean isReusable() {
        return isTrial();
    }

    @Override
    public String toString() {
        return "LicenseKey [id=" + keyId + ", email=" + email + ", order=" + orderNumber
            + ", type=" + installationType + ", computers=" + maxComputers + ", subDevices="
            + maxSubDevices + ", users=" + maxUsers + ", GB=" + allowedGB + ", from=" + validFrom
            + ", to=" + validTo + ", valid=" + valid + ", expired=" + expired + "]";
    }
}
