-- Moderated folders and join requests: a flag on the folder settings and on the invitation.
ALTER TABLE FolderSettings ADD COLUMN IF NOT EXISTS moderated BOOLEAN NOT NULL DEFAULT FALSE;
ALTER TABLE Invitation ADD COLUMN IF NOT EXISTS joinRequest BOOLEAN NOT NULL DEFAULT FALSE;
