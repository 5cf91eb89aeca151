-- Stand-in for the host platform's own tables (only the columns the licence module touches). H2 2.x, one statement per ';'.
CREATE TABLE IF NOT EXISTS t_sec_user (
  fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fphone VARCHAR(100), femail VARCHAR(100),
  fenable VARCHAR(1) DEFAULT '1', fusertype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_sec_user_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_sec_user_u (
  fid BIGINT NOT NULL PRIMARY KEY, fusername VARCHAR(100), fisforbidden VARCHAR(1) DEFAULT '0',
  fisregisted VARCHAR(1) DEFAULT '0', fisactived VARCHAR(1) DEFAULT '0', fuid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_org_org_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
  fid VARCHAR(36) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fisv VARCHAR(100), fmasterid VARCHAR(36) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(36) NOT NULL PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) NOT NULL PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100));
CREATE OR REPLACE VIEW ksql_usertables AS
  SELECT UPPER(table_name) AS ksql_tabname FROM information_schema.tables WHERE table_schema = CURRENT_SCHEMA;
