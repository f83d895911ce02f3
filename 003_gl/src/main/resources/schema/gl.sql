-- GL tables in their plainest form: the columns the code's own SQL reads and writes.
-- Ids and amounts default to 0 as the code's SQL expects ("where forgid = 0", "fcashinitperiodid = 0").
CREATE TABLE t_gl_voucher (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, forgid BIGINT DEFAULT 0, fbookid BIGINT DEFAULT 0,
  fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, fbookeddate TIMESTAMP, fbillstatus VARCHAR, fsourcetype VARCHAR,
  fischeck VARCHAR, fispost VARCHAR, fsuppstatus VARCHAR, fattachments INT DEFAULT 0, fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE t_gl_voucherentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  forgid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0,
  fcurrencyid BIGINT DEFAULT 0, flocalexchangerate DECIMAL(23,10) DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
  fdescription VARCHAR, fentrydc VARCHAR, fquantity DECIMAL(23,10) DEFAULT 0, fprice DECIMAL(23,10) DEFAULT 0,
  foriginaldebit DECIMAL(23,10) DEFAULT 0, foriginalcredit DECIMAL(23,10) DEFAULT 0,
  flocaldebit DECIMAL(23,10) DEFAULT 0, flocalcredit DECIMAL(23,10) DEFAULT 0,
  fmaincfitemid BIGINT DEFAULT 0, fmaincfassgrpid BIGINT DEFAULT 0, fmaincfamount DECIMAL(23,10) DEFAULT 0,
  fsuppcfitemid BIGINT DEFAULT 0, fsuppcfamount DECIMAL(23,10) DEFAULT 0, fexpiredate TIMESTAMP,
  fbusinessnum VARCHAR, fbiznumrecordid BIGINT DEFAULT 0);
CREATE INDEX idx_gl_voucherentry ON t_gl_voucherentry (forgid, fperiodid);
CREATE TABLE t_gl_assist (fid BIGINT NOT NULL PRIMARY KEY, fvalue VARCHAR);
CREATE TABLE t_gl_acccurrent (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  fperiodid BIGINT DEFAULT 0, facctableid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0,
  fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, flocalcurrencyid BIGINT DEFAULT 0, fvoucherid BIGINT DEFAULT 0,
  fvchentryid BIGINT DEFAULT 0, fentrydc VARCHAR, famount DECIMAL(23,10) DEFAULT 0, famountfor DECIMAL(23,10) DEFAULT 0,
  famountbal DECIMAL(23,10) DEFAULT 0, famountbalfor DECIMAL(23,10) DEFAULT 0, fdescription VARCHAR, fbiznum VARCHAR,
  fbizdate TIMESTAMP, fbookeddate TIMESTAMP, fexpiredate TIMESTAMP, feffectivedate TIMESTAMP, funeffectivedate TIMESTAMP,
  fsourcetype VARCHAR, fstatus VARCHAR, fwriteoffpersonid BIGINT DEFAULT 0, fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE t_gl_balance (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  fperiodid BIGINT DEFAULT 0, fendperiodid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
  fcurrencyid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
  fcomassist1id BIGINT DEFAULT 0, fcomassist2id BIGINT DEFAULT 0,
  fbeginfor DECIMAL(23,10) DEFAULT 0, fbeginlocal DECIMAL(23,10) DEFAULT 0, fbeginqty DECIMAL(23,10) DEFAULT 0,
  fdebitfor DECIMAL(23,10) DEFAULT 0, fcreditfor DECIMAL(23,10) DEFAULT 0, fdebitlocal DECIMAL(23,10) DEFAULT 0,
  fcreditlocal DECIMAL(23,10) DEFAULT 0, fdebitqty DECIMAL(23,10) DEFAULT 0, fcreditqty DECIMAL(23,10) DEFAULT 0,
  fyeardebitfor DECIMAL(23,10) DEFAULT 0, fyearcreditfor DECIMAL(23,10) DEFAULT 0, fyeardebitlocal DECIMAL(23,10) DEFAULT 0,
  fyearcreditlocal DECIMAL(23,10) DEFAULT 0, fyeardebitqty DECIMAL(23,10) DEFAULT 0, fyearcreditqty DECIMAL(23,10) DEFAULT 0,
  fendfor DECIMAL(23,10) DEFAULT 0, fendlocal DECIMAL(23,10) DEFAULT 0, fendqty DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0);
CREATE TABLE t_gl_balance_log (fid BIGINT NOT NULL PRIMARY KEY, fcreatetime TIMESTAMP, fvoucherid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0,
  faccounttableid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
  fcomassist1id BIGINT DEFAULT 0, fcomassist2id BIGINT DEFAULT 0,
  fdebitfor DECIMAL(23,10) DEFAULT 0, fcreditfor DECIMAL(23,10) DEFAULT 0, fdebitlocal DECIMAL(23,10) DEFAULT 0,
  fcreditlocal DECIMAL(23,10) DEFAULT 0, fdebitqty DECIMAL(23,10) DEFAULT 0, fcreditqty DECIMAL(23,10) DEFAULT 0,
  fcount INT DEFAULT 0, foperation VARCHAR, fcalculated VARCHAR);
CREATE TABLE t_gl_cashflow (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  fperiodid BIGINT DEFAULT 0, fendperiodid BIGINT DEFAULT 0, fcfitemid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
  fassgrpid BIGINT DEFAULT 0, fcomassist1id BIGINT DEFAULT 0, fcomassist2id BIGINT DEFAULT 0,
  famount DECIMAL(23,10) DEFAULT 0, fyearamount DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0);
CREATE TABLE t_gl_cashflow_log (fid BIGINT NOT NULL PRIMARY KEY, fcreatetime TIMESTAMP, fvoucherid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, fcfitemid BIGINT DEFAULT 0,
  fcurrencyid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fcomassist1id BIGINT DEFAULT 0, fcomassist2id BIGINT DEFAULT 0,
  famount DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0, foperation VARCHAR, fcalculated VARCHAR);
CREATE TABLE t_gl_cashflowitem (fid BIGINT NOT NULL PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fisassist VARCHAR);
CREATE TABLE t_gl_transaction (fid VARCHAR NOT NULL PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE t_gl_transplprogram (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookid BIGINT DEFAULT 0,
  fyearprofitacct BIGINT DEFAULT 0);
CREATE TABLE t_gl_vouchercount (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  fperiodid BIGINT DEFAULT 0, fbookeddate TIMESTAMP, fbillstatus VARCHAR, fischeck VARCHAR, fispost VARCHAR,
  fsourcetype VARCHAR, fvouchercount INT DEFAULT 0, fentrycount INT DEFAULT 0);
CREATE TABLE t_gl_vouchercount_log (fid BIGINT NOT NULL PRIMARY KEY, fvoucherid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
  fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, fbookeddate TIMESTAMP, fbillstatus VARCHAR, fischeck VARCHAR,
  fispost VARCHAR, fsourcetype VARCHAR, fcount INT DEFAULT 0, foperation VARCHAR, fcalculated VARCHAR);
CREATE TABLE t_gl_tempvoucher_index (fid BIGINT NOT NULL PRIMARY KEY, fvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_gl_voucherbreakpoint (fid BIGINT NOT NULL PRIMARY KEY, fvoucherid BIGINT DEFAULT 0, fnewvoucherno VARCHAR,
  fbooktypeid BIGINT DEFAULT 0, fcurvoucherno VARCHAR);
CREATE TABLE t_gl_voucheramortscheme (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0,
  faccountbooksid BIGINT DEFAULT 0, famortstyle VARCHAR, famortstatus VARCHAR, fenable VARCHAR, fbillstatus VARCHAR);
-- intercompany (ac) and cash-flow (cf) notices, their check logs and the check relations that replace them
CREATE TABLE t_gl_acnotice (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, faccountbookstypeid BIGINT DEFAULT 0,
  fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0, fpeerentryid BIGINT DEFAULT 0, fsendorgid BIGINT DEFAULT 0,
  freceiveorgid BIGINT DEFAULT 0, fentrydc VARCHAR, famount DECIMAL(23,10) DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
  fassgrp VARCHAR, fdesc VARCHAR, fpeerdesc VARCHAR);
CREATE TABLE t_gl_cfnotice (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0,
  fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0, fpeerentryid BIGINT DEFAULT 0, fsendorgid BIGINT DEFAULT 0,
  freceiveorgid BIGINT DEFAULT 0, fentrydc VARCHAR, famount DECIMAL(23,10) DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fdesc VARCHAR);
CREATE TABLE t_gl_acnotice_checklog (fid BIGINT NOT NULL PRIMARY KEY, fvoucherid BIGINT DEFAULT 0, fentryid BIGINT DEFAULT 0,
  fopentryid BIGINT DEFAULT 0, floccheck BOOLEAN DEFAULT FALSE, fisupdate VARCHAR);
CREATE TABLE t_gl_cfnotice_checklog (fid BIGINT NOT NULL PRIMARY KEY, fvoucherid BIGINT DEFAULT 0, fentryid BIGINT DEFAULT 0,
  fopentryid BIGINT DEFAULT 0, floccheck BOOLEAN DEFAULT FALSE, fisupdate VARCHAR);
CREATE TABLE t_gl_acnotice_relation (fid BIGINT NOT NULL PRIMARY KEY, floccheck BOOLEAN DEFAULT FALSE);
CREATE TABLE t_gl_cfnotice_relation (fid BIGINT NOT NULL PRIMARY KEY, floccheck BOOLEAN DEFAULT FALSE);
CREATE TABLE t_gl_acnotice_logentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fvchentryid BIGINT DEFAULT 0, fvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_gl_cfnotice_logentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fvchentryid BIGINT DEFAULT 0, fvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_gl_acnotice_oplogentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fopvchentryid BIGINT DEFAULT 0, fopvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_gl_cfnotice_oplogentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fopvchentryid BIGINT DEFAULT 0, fopvoucherid BIGINT DEFAULT 0);
-- assist default values
CREATE TABLE t_gl_assgrpdefval (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR, fuserid BIGINT DEFAULT 0, fusertype VARCHAR);
CREATE TABLE t_gl_assgrpdefvalentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fassgrptypeid BIGINT DEFAULT 0, ftxtval VARCHAR,
  fbasepk BIGINT DEFAULT 0);
CREATE TABLE t_gl_assgrpdefvaluser (fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
-- balance sheet and income statement formats and their expressions
CREATE TABLE t_gl_managerptitem (fid BIGINT NOT NULL PRIMARY KEY, fistotalrow VARCHAR);
CREATE TABLE t_gl_balancesheet (fid BIGINT NOT NULL PRIMARY KEY, faccountorgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  faccounttableid BIGINT DEFAULT 0, forgviewid BIGINT DEFAULT 0);
CREATE TABLE t_gl_balancesheetentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  findex INT DEFAULT 0, fassetid BIGINT DEFAULT 0, fequityid BIGINT DEFAULT 0);
CREATE TABLE t_gl_balancesheetassentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fassetid BIGINT DEFAULT 0, frowid VARCHAR);
CREATE TABLE t_gl_balancesheeteqentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  fequityid BIGINT DEFAULT 0, frowid VARCHAR);
CREATE TABLE t_gl_balancesheetexp (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
  fbooktypeid BIGINT DEFAULT 0, forgviewid BIGINT DEFAULT 0, forwid INT DEFAULT 0, fcolumnkey VARCHAR, fistotalrow VARCHAR);
CREATE TABLE t_gl_balancesheetexpentry (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  frptitemid BIGINT DEFAULT 0, fsign VARCHAR, faccountid BIGINT DEFAULT 0, ffetchrule VARCHAR);
CREATE TABLE t_gl_balancesheetexpmain (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
  fbooktypeid BIGINT DEFAULT 0, forwid INT DEFAULT 0, fcolumnkey VARCHAR, frowtag VARCHAR);
CREATE TABLE t_gl_incomeedit (fid BIGINT NOT NULL PRIMARY KEY, faccountorgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  faccounttableid BIGINT DEFAULT 0, ftype VARCHAR);
CREATE TABLE t_gl_incomeedit_pro (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  findex INT DEFAULT 0, fprojectid BIGINT DEFAULT 0, frowid VARCHAR);
CREATE TABLE t_gl_incomeexp (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
  fbooktypeid BIGINT DEFAULT 0, forgviewid BIGINT DEFAULT 0, ftype VARCHAR, forwid INT DEFAULT 0, fcolumnkey VARCHAR,
  fistotalrow VARCHAR, frowtag VARCHAR);
CREATE TABLE t_gl_incomeexp_rule (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
  frptitemid BIGINT DEFAULT 0, frowid VARCHAR, fsign VARCHAR, faccountid BIGINT DEFAULT 0, fcolumnkey VARCHAR,
  ffetchrule VARCHAR);
CREATE TABLE t_gl_carryover_record (fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
  faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
  fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0);
