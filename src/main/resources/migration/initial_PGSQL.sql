-- Fresh PostgreSQL database: indexes the entity mappings do not declare. The base path is looked
-- up by equality only, and a hash index takes paths of any length.
CREATE INDEX IF NOT EXISTS IDX_FOSET_BASEPATH ON FolderSettings USING hash (basePath);
CREATE INDEX IF NOT EXISTS IDX_FOINFO_TOPFOLDER ON FolderInfo (topFolder_id);
CREATE INDEX IF NOT EXISTS IDX_TLE_FILENAME ON TransferLogEntry (filename);
