/*
 * An organization (a customer with several accounts), stored in table Organization with its mail
 * domains in Organization_domains (Organization_oid, domain). It has a storage subscription shared
 * by its member accounts, a maximum number of users (0 or UNLIMITED_USERS for no limit), an
 * optional restriction of its members to its mail domains, branding (skin, three colors), custom
 * fields, notes and free JSON data. Accounts and groups name it by its OID. Two organizations are
 * equal when their OIDs are.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.json.JSONObject;

@Entity
@Table(name = "Organization", indexes = @Index(name = "IDX_ORG_LDAPDN", columnList = "ldapDN"))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Organization implements Serializable, Auditable {

    private static final long serialVersionUID = 100L;

    /** maxUsers of an organization without a user limit. */
    public static final int UNLIMITED_USERS = 999999999;

    private static final int NOTES_LENGTH = 4000;

    @Id
    private String oid;

    private String name;

    @Column(length = 1024)
    private String ldapDN;

    private int maxUsers;

    @Column(name = "isRestrictedToDomain")
    private boolean restrictedToDomain;

    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "Organization_domains",
        joinColumns = @JoinColumn(name = "Organization_oid"))
    @Column(name = "domain", nullable = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private List<String> domains = new CopyOnWriteArrayList<>();

    // Directory for the folders of the organization's accounts; null for the default.
    @Column(length = 2048)
    private String basePath;

    private String skin;
    private String color1;
    private String color2;
    private String color3;

    @Column(length = NOTES_LENGTH)
    private String notes;

    @Type(type = "text")
    private String jsonData;

    @Embedded
    private CustomFields customFields = new CustomFields();

    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();

    @Embedded
    private AuditFields auditFields = new AuditFields();

    /**
     * A new organization with a fresh OID.
     */
    public Organization() {
        this(IdGenerator.makeId());
    }

    /**
     * A new organization with the given OID.
     */
    public Organization(String oid) {
        Reject.ifBlank(oid, "OID is blank");
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    /**
     * @return true when the account belongs to this organization.
     */
    public boolean isMember(Account account) {
        return account != null && oid.equals(account.getOrganizationOID());
    }

    // Users //////////////////////////////////////////////////////////////////

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    /**
     * @return true when the number of users is limited (maxUsers above 0 and not UNLIMITED_USERS).
     */
    public boolean hasMaxUsers() {
        return maxUsers > 0 && maxUsers != UNLIMITED_USERS;
    }

    public boolean isUnlimitedUsers() {
        return !hasMaxUsers();
    }

    public void setUnlimitedUsers() {
        maxUsers = UNLIMITED_USERS;
    }

    // Mail domains ///////////////////////////////////////////////////////////

    /**
     * @return the mail domains of the organization, lower case; a copy.
     */
    public List<String> getDomains() {
        return new ArrayList<>(domains);
    }

    public void setDomains(List<String> newDomains) {
        List<String> prepared = new ArrayList<>();
        if (newDomains != null) {
            for (String domain : newDomains) {
                for (String d : prepareDomains(domain)) {
                    if (!prepared.contains(d)) {
                        prepared.add(d);
                    }
                }
            }
        }
        domains = new CopyOnWriteArrayList<>(prepared);
    }

    public boolean isRestrictedToDomain() {
        return restrictedToDomain;
    }

    public void setRestrictedToDomain(boolean restrictedToDomain) {
        this.restrictedToDomain = restrictedToDomain;
    }

    /**
     * @return true when the address (or a username that is one) is in one of the organization's
     *         mail domains, ignoring case.
     */
    public boolean isInDomainList(String address) {
        if (StringUtils.isBlank(address) || address.indexOf('@') < 0) {
            return false;
        }
        String domain = address.trim().substring(address.trim().lastIndexOf('@') + 1)
            .toLowerCase(Locale.ROOT);
        return domains.contains(domain);
    }

    /**
     * Parses a list of mail domains as typed by a user: separated by commas, semicolons or blanks,
     * each trimmed, lower case, without a leading '@', blanks and repeats dropped.
     * Example: " Example.com; @foo.org,example.com" gives [example.com, foo.org].
     */
    public static List<String> prepareDomains(String domainList) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(domainList)) {
            return result;
        }
        for (String part : domainList.split("[,;\\s]+")) {
            String domain = part.trim().toLowerCase(Locale.ROOT);
            while (domain.startsWith("@")) {
                domain = domain.substring(1);
            }
            if (!domain.isEmpty() && !result.contains(domain)) {
                result.add(domain);
            }
        }
        return result;
    }

    // Subscription and settings //////////////////////////////////////////////

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // Hibernate leaves an embedded value null when all its columns are null.
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getSkin() {
        return skin;
    }

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getColor3() {
        return color3;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    public CustomFields getCustomFields() {
        if (customFields == null) {
            customFields = new CustomFields();
        }
        return customFields;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Appends a line "<date>: <note>" to the notes, dropping the oldest lines when they grow
     * beyond the column.
     */
    public void addNotesWithDate(String note) {
        notes = Account.appendDatedNote(notes, note, NOTES_LENGTH);
    }

    public String getJSONData() {
        return jsonData;
    }

    /**
     * @return the free JSON data, a new empty object when there is none or it is not valid JSON.
     *         Changes take effect through setJSONObject.
     */
    public JSONObject getJSONObject() {
        return Account.parseJSONData(jsonData);
    }

    public void setJSONObject(JSONObject jsonObject) {
        jsonData = jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public void setCreatedNowBy(Account createdBy) {
        auditFields().setCreatedNowBy(createdBy);
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        auditFields().setModifiedNowBy(modifiedBy);
    }

    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }

    /**
     * Replaces the domain list loaded from the database by a plain thread-safe copy, so the
     * organization can be used after its session ended.
     */
    public void convertCollections() {
        if (Hibernate.isInitialized(domains) && !(domains instanceof CopyOnWriteArrayList)) {
            domains = new CopyOnWriteArrayList<>(domains);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Organization
            && oid.equals(((Organization) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Organization '" + (name != null ? name : oid) + "'";
    }
}
