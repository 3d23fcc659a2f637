-- Tables the module's SQL uses; run at the first database use (H2).

-- Opaque file id -> real file path (FilePathService).
CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (
    fid BIGINT NOT NULL PRIMARY KEY,
    ffileid VARCHAR(64) NOT NULL,
    fpath VARCHAR(2000)
);
CREATE INDEX IF NOT EXISTS idx_filepathmapping_fileid ON t_bas_filepathmapping (ffileid);

-- File header (hex of the first bytes) -> extensions; overlays the presets of FileTypeUtil,
-- the value NULL removes a preset.
CREATE TABLE IF NOT EXISTS t_bas_filetype_magicnum (
    ffileheader VARCHAR(64) NOT NULL PRIMARY KEY,
    ffiletypes VARCHAR(500)
);

-- Parameter console: one row per parameter form (fformid).
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fformid VARCHAR(100) NOT NULL UNIQUE
);

-- Parameter data of a console row, fdata holds the values as a JSON object.
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fparamid BIGINT NOT NULL,
    fdata CLOB
);
CREATE INDEX IF NOT EXISTS idx_sysparameter_paramid ON t_bas_sysparameter (fparamid);

-- Ids for DB.genLongId (one sequence for all tables).
CREATE SEQUENCE IF NOT EXISTS seq_genlongid START WITH 100000;
