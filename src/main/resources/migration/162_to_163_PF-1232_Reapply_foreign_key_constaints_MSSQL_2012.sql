-- Foreign keys. The schema export already creates the foreign keys of every mapped association, so
-- a fresh database needs nothing more here. The lone semicolon ends the script after the comments.
;
