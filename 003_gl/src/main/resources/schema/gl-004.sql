-- GL tables written by 004_gl's own SQL, in their plainest form: the columns that SQL uses.
CREATE TABLE t_gl_syn_voucher (fid BIGINT NOT NULL PRIMARY KEY, fissyn VARCHAR DEFAULT '0');
