-- Moderated folders and join requests: a flag on the folder settings and on the invitation.
ALTER TABLE FolderSettings ADD COLUMN IF NOT EXISTS moderated BOOLEAN DEFAULT FALSE NOT NULL;
ALTER TABLE Invitation ADD COLUMN IF NOT EXISTS joinRequest BOOLEAN DEFAULT FALSE NOT NULL;
