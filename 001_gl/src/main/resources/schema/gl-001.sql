-- Tables written by the SQL of 001_gl's jobs (book type replacement), in their plainest form: the columns that SQL uses.
CREATE TABLE t_gl_adjustexchangerate (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_autotrans (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookid BIGINT DEFAULT 0);
CREATE TABLE t_gl_book_version (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_financial_indicators (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_initbalance (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_initcashflow (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_multcolumn_scheme (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_openedperiod (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxassigntable (fid BIGINT NOT NULL PRIMARY KEY, fuseorgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_templatevoucher (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0);
