-- The base path of a folder on its server, kept with the folder settings. Runs on every database
-- below 192, so it leaves a column that is there already as it is.
ALTER TABLE FolderSettings ADD COLUMN IF NOT EXISTS basePath VARCHAR(2048);
