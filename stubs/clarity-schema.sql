-- Stand-in for the part of the Clarity database that the library and its stand-ins use (H2).
CREATE TABLE IF NOT EXISTS cmn_sec_users (id BIGINT PRIMARY KEY, user_name VARCHAR(100) NOT NULL UNIQUE);
MERGE INTO cmn_sec_users KEY (id) VALUES (1, 'admin');
CREATE TABLE IF NOT EXISTS cmn_sessions (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id BIGINT NOT NULL, session_id VARCHAR(100) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS clb_dms_folders (id BIGINT PRIMARY KEY, name VARCHAR(200));
CREATE TABLE IF NOT EXISTS clb_dms_files (id BIGINT PRIMARY KEY, parent_folder_id BIGINT, name VARCHAR(200));
CREATE TABLE IF NOT EXISTS clb_dms_versions (id BIGINT PRIMARY KEY, file_id BIGINT, is_latest INT, file_data VARBINARY);
CREATE TABLE IF NOT EXISTS cmn_lookups (id BIGINT PRIMARY KEY, lookup_type VARCHAR(60), lookup_code VARCHAR(60));
CREATE TABLE IF NOT EXISTS cmn_sch_job_definitions (id BIGINT PRIMARY KEY, job_code VARCHAR(60), job_type BIGINT, executable VARCHAR(200));
CREATE TABLE IF NOT EXISTS cmn_sch_job_def_attr_v (id BIGINT, name VARCHAR(200), column_name VARCHAR(60), default_value VARCHAR(200), data_type VARCHAR(30), language_code VARCHAR(10));
CREATE TABLE IF NOT EXISTS cmn_sch_jobs (id BIGINT AUTO_INCREMENT PRIMARY KEY, job_definition_id BIGINT, name VARCHAR(200), user_id BIGINT, status_code VARCHAR(30), start_date TIMESTAMP, schedule_date TIMESTAMP);
CREATE TABLE IF NOT EXISTS cmn_sch_job_params (job_id BIGINT, name VARCHAR(60), param_value VARCHAR(200), data_type VARCHAR(30));
