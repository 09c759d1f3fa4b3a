-- Moderated folders and join requests: a flag on the folder settings and on the invitation.
ALTER TABLE FolderSettings ADD COLUMN IF NOT EXISTS moderated BIT NOT NULL DEFAULT 0;
ALTER TABLE Invitation ADD COLUMN IF NOT EXISTS joinRequest BIT NOT NULL DEFAULT 0;
