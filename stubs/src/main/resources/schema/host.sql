-- Stand-in for the host platform: its tables (and its other apps' tables) in their plainest form, with the columns the callers' SQL uses.
CREATE TABLE t_bd_accountbooks (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, forgid BIGINT DEFAULT 0,
  fbookstypeid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0, fperiodtypeid BIGINT DEFAULT 0,
  fbasecurrencyid BIGINT DEFAULT 0, fstartperiodid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0,
  fcashinitperiodid BIGINT DEFAULT 0, fyearprofitacctid BIGINT DEFAULT 0, fenable VARCHAR);
CREATE TABLE t_bd_account (fid BIGINT NOT NULL PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR,
  faccounttableid BIGINT DEFAULT 0, faccounttypeid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, faccheck VARCHAR,
  fiscash VARCHAR, fisbank VARCHAR, fiscashequivalent VARCHAR, fpltype VARCHAR, fctrlstrategy VARCHAR, fstatus VARCHAR,
  fstartdate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE t_bd_account_u (fdataid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountusereg (fdataid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountasstactitem (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fasstactitemid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accounttype (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fname VARCHAR,
  faccounttableid BIGINT DEFAULT 0, faccounttype VARCHAR, fcreatorid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accounttype_l (fpkid VARCHAR NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR, fname VARCHAR, ffullname VARCHAR);
CREATE TABLE t_bd_accounttable (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fname VARCHAR);
CREATE TABLE t_bd_period (fid BIGINT NOT NULL PRIMARY KEY, ftypeid BIGINT DEFAULT 0, fperiodyear INT DEFAULT 0,
  fperiodnumber INT DEFAULT 0, fisadjustperiod VARCHAR);
CREATE TABLE t_bd_period_l (fid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountingsys_bizorg (fid BIGINT DEFAULT 0, fbizorgid BIGINT DEFAULT 0, fbizacctorgid BIGINT DEFAULT 0);
-- organisations of an account book, old per-app tables (rows: key, book id, organisation) and the new entry tables
CREATE TABLE t_bd_glrefaporgs (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_glrefcasorgs (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_assetbookentry (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_policybookentry (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_costaccountentry (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_bookrelorgentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fapp VARCHAR);
CREATE TABLE t_bd_bookrelorgentry_sub (fpkid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_bookrelbizentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fapp VARCHAR);
CREATE TABLE t_bd_bookrelbizentry_sub (fpkid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
-- data-fetch rules, amount types and common filters of the intelligent accounting app
CREATE TABLE t_ai_amounttype (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0, fbizapp VARCHAR);
CREATE TABLE t_ai_amounttypeentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fnumber VARCHAR, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
  fmasterid BIGINT DEFAULT 0, fbizapp VARCHAR);
CREATE TABLE t_ai_amounttypeentry_l (fpkid VARCHAR NOT NULL PRIMARY KEY, fentryid BIGINT DEFAULT 0, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_ai_rec_common_filter (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP, fmodifierid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0, fentity VARCHAR,
  fperiod VARCHAR, fbizdate VARCHAR, fbizorg VARCHAR, fpreset VARCHAR, fitemclasstype VARCHAR, fdetailrule VARCHAR);
CREATE TABLE t_ai_rec_common_filter_l (fpkid VARCHAR NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_ai_rec_common_entry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fbizassist0 VARCHAR, fbizassist1 VARCHAR, fbizassist2 VARCHAR, fbizassist3 VARCHAR, fbizassist4 VARCHAR,
  fbizassist5 VARCHAR, fbizassist6 VARCHAR, fbizassist7 VARCHAR);
CREATE TABLE t_ai_acctfieldmapentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fdatatype VARCHAR, fentityid VARCHAR, ffieldname VARCHAR, ffieldkey VARCHAR);
CREATE TABLE t_ai_recdatarule (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, fuseorg BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0, fbizapp VARCHAR, fstatus VARCHAR, fenable VARCHAR,
  fctrlstrategy VARCHAR, fpreset VARCHAR, famounttype BIGINT DEFAULT 0);
CREATE TABLE t_ai_recdatarule_l (fpkid VARCHAR NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_ai_recdatarule_assist (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid VARCHAR);
CREATE TABLE t_ai_recdataruleentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fdatatype VARCHAR, fbizobj VARCHAR, famounttype BIGINT DEFAULT 0, fdetailrule VARCHAR, fdatafilter VARCHAR,
  fcommonfilter BIGINT DEFAULT 0, famount VARCHAR, famountexp VARCHAR, famountexp_tag CLOB, fdisable VARCHAR,
  fdatafilterdesc VARCHAR, fdatafilter_tag CLOB);
-- the host's form metadata (a form number per row)
CREATE TABLE t_meta_formdesign (fid VARCHAR NOT NULL PRIMARY KEY, fnumber VARCHAR);
-- the intelligent accounting and reporting apps' tables that hold an org's book type
CREATE TABLE t_ai_accountmaptype (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_ai_daptracker (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_ai_recon_scheme (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktype BIGINT DEFAULT 0);
CREATE TABLE t_ai_vchtemplate (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_ai_vchbooktypes (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_fr_manutalbill (fid BIGINT NOT NULL PRIMARY KEY, ftallycompany BIGINT DEFAULT 0, faccountbook BIGINT DEFAULT 0);
-- account names per language
CREATE TABLE t_bd_account_l (fpkid VARCHAR NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR, fname VARCHAR, ffullname VARCHAR);
