-- Fresh MySQL/MariaDB database: indexes the entity mappings do not declare. InnoDB indexes foreign
-- key columns on its own; long columns get a prefix index.
CREATE INDEX IDX_FOSET_BASEPATH ON FolderSettings (basePath(255));
CREATE INDEX IDX_TLE_FILENAME ON TransferLogEntry (filename(255));
