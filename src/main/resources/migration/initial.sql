-- Fresh H2 (and any other unrecognised) database: indexes the entity mappings do not declare.
-- Runs after Hibernate has created the tables.
CREATE INDEX IF NOT EXISTS IDX_FOSET_BASEPATH ON FolderSettings (basePath);
CREATE INDEX IF NOT EXISTS IDX_FOINFO_TOPFOLDER ON FolderInfo (topFolder_id);
CREATE INDEX IF NOT EXISTS IDX_TLE_FILENAME ON TransferLogEntry (filename);
