/*
 * The single row that records the version of the database layout. SchemaMigrator reads it, and
 * persists or merges it after each migration step. The primary key is fixed, so there is never
 * more than one row.
 */
package de.prinonor.powerfolder.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SchemaVersion")
public class SchemaVersion {

    /**
     * The key of the one row.
     */
    private static final int ROW_ID = 1;

    @Id
    private int id = ROW_ID;

    private int version;

    // For Hibernate
    protected SchemaVersion() {
    }

    public SchemaVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "SchemaVersion " + version;
    }
}
