-- Licence module tables (H2 2.x, default mode). Applied idempotently at boot; one statement per ';'.
-- Booleans and combo codes are VARCHAR holding '1'/'0' or codes; trial tables equal the live ones column for column.
CREATE TABLE IF NOT EXISTS t_lic_license (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftid VARCHAR(100), fname VARCHAR(255), fsoftwarename VARCHAR(255), fsoftwarecode VARCHAR(255),
  fprodinstcode VARCHAR(100), fproductid VARCHAR(100), fproductno VARCHAR(100), ftype VARCHAR(10),
  factivedate TIMESTAMP, fexpdate TIMESTAMP, findustry VARCHAR(255), fproductversion VARCHAR(50),
  fprodid VARCHAR(36), fscenetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_lic_licensedetail (
  fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fgroupid BIGINT DEFAULT 0, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0,
  fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_licensegroupapps (
  fdetailid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fbizappid VARCHAR(36), fmoduleid BIGINT DEFAULT 0, fmodulebegindate TIMESTAMP, fmoduleenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_license_trial (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftid VARCHAR(100), fname VARCHAR(255), fsoftwarename VARCHAR(255), fsoftwarecode VARCHAR(255),
  fprodinstcode VARCHAR(100), fproductid VARCHAR(100), fproductno VARCHAR(100), ftype VARCHAR(10),
  factivedate TIMESTAMP, fexpdate TIMESTAMP, findustry VARCHAR(255), fproductversion VARCHAR(50),
  fprodid VARCHAR(36), fscenetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_lic_licdetail_trial (
  fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fgroupid BIGINT DEFAULT 0, ftotalcount INT DEFAULT 0, fassignedcount INT DEFAULT 0, fremaincount INT DEFAULT 0,
  fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_licgroupapps_trial (
  fdetailid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fbizappid VARCHAR(36), fmoduleid BIGINT DEFAULT 0, fmodulebegindate TIMESTAMP, fmoduleenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_group (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), ftype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_lic_group_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_module (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fgroupid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_module_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroup (
  fid BIGINT NOT NULL PRIMARY KEY, fuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
  fsyncstatus VARCHAR(10), fstatus VARCHAR(10), fassigntime TIMESTAMP, flicensesource INT DEFAULT 0, fsynclogid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_userlicgroup_trial (
  fid BIGINT NOT NULL PRIMARY KEY, fuserid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
  fsyncstatus VARCHAR(10), fstatus VARCHAR(10), fassigntime TIMESTAMP, flicensesource INT DEFAULT 0, fsynclogid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroupbak (
  fid BIGINT NOT NULL PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT, fsyncstatus VARCHAR(10), fstatus VARCHAR(10), forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_userbitmapindex (
  fid BIGINT NOT NULL PRIMARY KEY, fbitmapindex INT DEFAULT 0 NOT NULL, fciphertext VARCHAR(255),
  fphone VARCHAR(100), femail VARCHAR(100), fusername VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_groupbitmap (
  fid BIGINT NOT NULL PRIMARY KEY, fgroupid BIGINT NOT NULL, fbitmap VARBINARY, fsign VARCHAR, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_snapshot (
  fid BIGINT NOT NULL PRIMARY KEY, fdata VARCHAR, fcreatetime TIMESTAMP, fistrial VARCHAR(1), fsnapshottype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_lic_legalassign (
  fid BIGINT NOT NULL PRIMARY KEY, forgid BIGINT DEFAULT 0, fgroupid BIGINT DEFAULT 0, fassignednum INT DEFAULT 0, fusednum INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_licensegroupctrl (
  fid BIGINT NOT NULL PRIMARY KEY, fgroupid BIGINT, fbizappid VARCHAR(36), fbizobjectid VARCHAR(100), fmoduleid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_lic_graylicgroupctrl (fid BIGINT NOT NULL PRIMARY KEY, fbizobjectid VARCHAR(100), fschemeid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_deductrecord (
  fid BIGINT NOT NULL PRIMARY KEY, fproductno VARCHAR(100), fgroupid BIGINT, fdeducttime TIMESTAMP,
  fdeductquantity INT DEFAULT 0, funiquekey VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_checkrecord (
  fid BIGINT NOT NULL PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR, fcreatetime TIMESTAMP(3), fsign VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_handshakerecord (
  fid BIGINT NOT NULL PRIMARY KEY, ftime TIMESTAMP, frequestbody VARCHAR, fstatus INT, freponsebody VARCHAR, ferror VARCHAR);
CREATE TABLE IF NOT EXISTS t_lic_licctrllist (
  fid BIGINT NOT NULL PRIMARY KEY, fprodnumber VARCHAR(100), flicctrllist VARCHAR, fsignature VARCHAR);
CREATE TABLE IF NOT EXISTS t_lic_licensesynclogclean (fid BIGINT NOT NULL PRIMARY KEY, fday INT);
CREATE TABLE IF NOT EXISTS t_lic_isvprod (
  fid VARCHAR(36) NOT NULL PRIMARY KEY, fprodnumber VARCHAR(255), fproducttag VARCHAR(100),
  fisvnumber VARCHAR(100), fisvname VARCHAR(255), fversion VARCHAR(50), fmaxadaptedver VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_isvprod_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_grayfeaturescheme (
  fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fdetailurl VARCHAR(1000),
  fintroduction VARCHAR(4000), fminversion VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_grayfeaturescheme_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255), fintroduction VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_lic_grayfeatschecld (
  fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fcloudid VARCHAR(36), fcloudnum VARCHAR(100), fproduct INT, fisblack VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheapp (
  fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fappid VARCHAR(36), fappnum VARCHAR(100), fproduct INT, fisblack VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_lic_grayfeatscheobj (
  fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0,
  fappid VARCHAR(36), fappnum VARCHAR(100), fentityid VARCHAR(100), fentitynum VARCHAR(100),
  fproduct INT, fisblack VARCHAR(1) DEFAULT '0', fonsale VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_lic_grayfeature (
  fid BIGINT NOT NULL PRIMARY KEY, fschemeid BIGINT, fstatus VARCHAR(10),
  fapplicationdate TIMESTAMP, fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_stddevcfg (
  fid BIGINT NOT NULL PRIMARY KEY, fbizobject VARCHAR(100), fmodifytime TIMESTAMP, fstatus VARCHAR(10), fcomment VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_licensesynclog (
  fid BIGINT NOT NULL PRIMARY KEY, foperatedate TIMESTAMP, foperator BIGINT, fsuccess VARCHAR(1),
  fdescription VARCHAR(4000), foperation VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_lic_licensesyncdetail (
  fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, flogtype VARCHAR(10), foperation VARCHAR(255), fdescription VARCHAR(4000),
  freason VARCHAR(4000), fsuccess VARCHAR(1), fuser VARCHAR(255), fphone VARCHAR(100), femail VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_assignlog (
  fid BIGINT NOT NULL PRIMARY KEY, foptime TIMESTAMP, foperatorid BIGINT, fuserid BIGINT, fopdescription VARCHAR(4000),
  fsource INT DEFAULT 0, foptype INT DEFAULT 0, fgroupid BIGINT, fstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_lic_mcsign (faccountid VARCHAR(100) NOT NULL PRIMARY KEY, fsign VARCHAR);
