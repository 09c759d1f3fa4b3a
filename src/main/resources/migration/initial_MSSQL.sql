-- Fresh MS SQL Server database: indexes the entity mappings do not declare.
CREATE INDEX IDX_FOINFO_TOPFOLDER ON FolderInfo (topFolder_id);
