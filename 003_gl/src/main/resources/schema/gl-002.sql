-- Tables read by the SQL of 002_gl's jobs (through 003_gl's helpers), in their plainest form: the columns that SQL uses.
CREATE TABLE t_bd_comassistentry (fentryid BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE t_gl_report_field_seting (fid BIGINT NOT NULL PRIMARY KEY, fformid VARCHAR, ftype VARCHAR, ffield VARCHAR,
  ffieldmark VARCHAR, fissys VARCHAR);
CREATE TABLE t_gl_initacccurrent (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  faccountid BIGINT DEFAULT 0, freciprocalrecordid BIGINT DEFAULT 0);
