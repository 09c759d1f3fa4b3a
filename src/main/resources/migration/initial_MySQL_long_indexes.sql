-- Fresh MySQL/MariaDB database where the schema export could not create the indexes on the long
-- distinguished name columns (longer than the InnoDB key limit): prefix indexes instead.
-- Runs only when IDX_LDAPDN is missing on Account.
CREATE INDEX IF NOT EXISTS IDX_LDAPDN ON Account (ldapDN(255));
CREATE INDEX IF NOT EXISTS IDX_AGROUP_LDAPDN ON AGroup (ldapDN(255));
CREATE INDEX IF NOT EXISTS IDX_ORG_LDAPDN ON Organization (ldapDN(255));
