/*
 * Holds one persisted login record for an account, with the time, client address, user agent,
 * location, device and platform details, how the user authenticated, and whether the login
 * succeeded. The public constructor fixes the identity, account and time. Each with-method then
 * fills optional details and returns the same instance, so calls chain before the object is saved.
 * String inputs that have a column length are cut to that length before storage, so a long value
 * is shortened rather than rejected.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.util.ClientPlatform;
import de.prinonor.powerfolder.server.util.DeviceType;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Persistent record of a login event for audit/tracking purposes.
 * Each login attempt (successful or failed) creates an entry.
 */
@Entity
@Table(name = "LoginHistory", indexes = {
    @Index(name = "IDX_LH_ACCOUNT_OID", columnList = "oid"),
    @Index(name = "IDX_LH_TIMESTAMP", columnList = "timestamp"),
    @Index(name = "IDX_LH_ACCOUNT_TIMESTAMP", columnList = "oid,timestamp")
})
public class LoginHistory {

    public static final String PROPERTYNAME_ACCOUNT = "account";
    public static final String PROPERTYNAME_TIMESTAMP = "timestamp";

    // Random UUID text assigned by the public constructor. The no-arg constructor leaves it unset
    // so the persistence layer can fill it when loading.
    @Id
    private String id;

    @Embedded
    @Fetch(FetchMode.JOIN)
    private AccountInfo account;

    @Column(nullable = false)
    private Date timestamp;

    @Column(length = 45)
    private String ipAddress;

    @Column(length = 1024)
    private String userAgent;

    @Column(length = 10)
    private String countryCode;

    @Column(length = 100)
    private String countryName;

    @Column(length = 100)
    private String city;

    private Double latitude;

    private Double longitude;

    @Column(length = 50)
    private String deviceType;

    @Column(length = 100)
    private String os;

    @Column(length = 100)
    private String browser;

    @Column(length = 50)
    private String platform;

    @Column(length = 50)
    private String authMethod;

    // Non-nullable flag. The constructor sets it to true, so a failed attempt is recorded only if
    // withSuccess(false) is called before saving.
    @Column(nullable = false)
    private boolean success;

    @ManyToOne
    @JoinColumn(name = "nodeInfo_id")
    private MemberInfo nodeInfo;

    private LoginHistory() {
        // For Hibernate
    }

    // Stamps the record with the current time and a fresh id, so two records for the same account
    // never share an id even when created in the same millisecond.
    public LoginHistory(AccountInfo account) {
        this.id = UUID.randomUUID().toString();
        this.account = account;
        this.timestamp = new Date();
        this.success = true;
    }

    public LoginHistory withIpAddress(String ipAddress) {
        this.ipAddress = truncate(ipAddress, 45);
        return this;
    }

    public LoginHistory withUserAgent(String userAgent) {
        // Keeps at most the first 1024 characters. For example, a 1500-character agent string is
        // stored as its first 1024 characters.
        this.userAgent = truncate(userAgent, 1024);
        return this;
    }

    public LoginHistory withGeoInfo(String countryCode, String countryName, String city,
            Double latitude, Double longitude) {
        // Each geo string is cut to its own column length: 10 for the code and 100 for the names.
        // The coordinates are stored unchanged and may be null.
        this.countryCode = truncate(countryCode, 10);
        this.countryName = truncate(countryName, 100);
        this.city = truncate(city, 100);
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    public LoginHistory withDeviceInfo(DeviceType deviceType, String os, String browser) {
        // Stores the enum constant's name as text. Renaming a DeviceType constant therefore
        // changes what new rows contain, while old rows keep the old name.
        this.deviceType = deviceType != null ? deviceType.name() : null;
        this.os = truncate(os, 100);
        this.browser = truncate(browser, 100);
        return this;
    }

    public LoginHistory withPlatform(ClientPlatform platform) {
        // Stores only the platform's display name. A null platform leaves the column null instead
        // of failing.
        this.platform = platform != null ? platform.getPlatformName() : null;
        return this;
    }

    public LoginHistory withAuthMethod(String authMethod) {
        this.authMethod = truncate(authMethod, 50);
        return this;
    }

    public LoginHistory withSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public LoginHistory withNodeInfo(MemberInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
        return this;
    }

    // Getters
    public String getId() {
        return id;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCity() {
        return city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getOs() {
        return os;
    }

    public String getBrowser() {
        return browser;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public boolean isSuccess() {
        return success;
    }

    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    // Passes null through. Otherwise it returns a prefix of at most maxLength characters, e.g.
    // "ABCDEFGHIJKL" with 10 gives "ABCDEFGHIJ", and a shorter string is returned unchanged.
    private static String truncate(String str, int maxLength) {
        if (str == null) {
            return null;
        }
        return str.length() > maxLength ? str.substring(0, maxLength) : str;
    }

    @Override
    public String toString() {
        // Lists only id, account, time, platform, address and outcome; the geo and device fields
        // are left out of log output.
        return "LoginHistory [id=" + id + ", account=" + account
            + ", timestamp=" + timestamp + ", platform=" + platform
            + ", ipAddress=" + ipAddress + ", success=" + success + "]";
    }
}
