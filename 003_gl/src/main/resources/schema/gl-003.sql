-- GL tables read by 003_gl's data-inspection tasks, in their plainest form: the columns the code's own SQL uses.
CREATE TABLE t_gl_reci_init_state (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  faccounttableid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fendinitperiod BIGINT DEFAULT 0, fisendinit VARCHAR DEFAULT '0');
CREATE TABLE t_gl_reciprocal_log (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  facctableid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0,
  fcurrencyid BIGINT DEFAULT 0, flocalcurrencyid BIGINT DEFAULT 0, fbuyerentryid BIGINT DEFAULT 0,
  fwriteoffentryid BIGINT DEFAULT 0, famount DECIMAL(23,10) DEFAULT 0, famountfor DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_presetcashflowitem (fid BIGINT NOT NULL PRIMARY KEY, fgroupid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0,
  faccounttableid BIGINT DEFAULT 0);
CREATE TABLE t_gl_presetcfentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0);
