/*
 * The storage subscription of an account or organization, embedded in their rows as osSubscription:
 * the quota in bytes (negative for unlimited), the period of service (validFrom, validTill; null
 * for open), and the dates on which the holder was disabled for expiry or for its usage. A
 * subscription is valid while it is neither expired nor disabled; a start in the future is checked
 * on its own by the login (it has its own message).
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.Format;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class OnlineStorageSubscription implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Storage size of an unlimited subscription. */
    public static final long UNLIMITED_STORAGE = -1;
    private static final long BYTES_PER_GB = 1024L * 1024 * 1024;

    private long storageSize;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTill;

    @Temporal(TemporalType.TIMESTAMP)
    private Date disabledExpirationDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date disabledUsageDate;

    // Storage quota

    /**
     * @return the quota in bytes; negative for unlimited.
     */
    public long getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    /**
     * @return the quota in whole GB (rounded down); -1 for unlimited.
     */
    public int getStorageSizeGB() {
        return isUnlimited() ? -1 : (int) (storageSize / BYTES_PER_GB);
    }

    /**
     * Sets the quota to the given GB, e.g. 5 gives 5,368,709,120 bytes; a negative value means
     * unlimited.
     */
    public void setStorageSizeGB(int gb) {
        storageSize = gb < 0 ? UNLIMITED_STORAGE : gb * BYTES_PER_GB;
    }

    public boolean isUnlimited() {
        return storageSize < 0;
    }

    public void setStorageSizeUnlimited() {
        storageSize = UNLIMITED_STORAGE;
    }

    // Period of service

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }

    /**
     * @return true when the end of the service period has passed.
     */
    public boolean isExpired() {
        return validTill != null && validTill.before(new Date());
    }

    /**
     * @return true while the subscription is neither expired nor disabled.
     */
    public boolean isValid() {
        return !isExpired() && !isDisabled();
    }

    /**
     * @return true when the service period overlaps the month (1 to 12) of the year.
     */
    public boolean isServicedInMonth(int month, int year) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate first = LocalDate.of(year, month, 1);
        Date monthStart = Date.from(first.atStartOfDay(zone).toInstant());
        Date nextMonthStart = Date.from(first.plusMonths(1).atStartOfDay(zone).toInstant());
        return (validFrom == null || validFrom.before(nextMonthStart))
            && (validTill == null || !validTill.before(monthStart));
    }

    /**
     * @return true when the service period is longer than 24 hours; an open start or end counts
     *         as longer.
     */
    public boolean isServicedMoreThanOneDay() {
        return validFrom == null || validTill == null
            || validTill.getTime() - validFrom.getTime() > TimeUnit.DAYS.toMillis(1);
    }

    // Disabling

    public boolean isDisabled() {
        return disabledExpirationDate != null || disabledUsageDate != null;
    }

    public Date getDisabledExpirationDate() {
        return disabledExpirationDate;
    }

    public void setDisabledExpirationDate(Date disabledExpirationDate) {
        this.disabledExpirationDate = disabledExpirationDate;
    }

    public boolean isDisabledUsage() {
        return disabledUsageDate != null;
    }

    public Date getDisabledUsageDate() {
        return disabledUsageDate;
    }

    public void setDisabledUsageDate(Date disabledUsageDate) {
        this.disabledUsageDate = disabledUsageDate;
    }

    /**
     * @return the quota for people, e.g. "5 GB" or "unlimited", with the end of service if set.
     */
    public String getDescription() {
        String size = isUnlimited() ? "unlimited" : Format.formatBytesShort(storageSize);
        return validTill != null ? size + " (valid till " + Format.formatDateShort(validTill, true)
            + ")" : size;
    }

    @Override
    public String toString() {
        return "OnlineStorageSubscription " + getDescription()
            + (isDisabled() ? ", disabled" : "");
    }
}
