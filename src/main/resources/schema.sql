CREATE TABLE IF NOT EXISTS t_device (
    mac                VARCHAR(32)  NOT NULL PRIMARY KEY,
    status             INT,
    wifi_name          VARCHAR(255),
    firmware_version   VARCHAR(64),
    ip_address         VARCHAR(64),
    ip_null_count      INT          NOT NULL DEFAULT 0,
    wifi_null_count    INT          NOT NULL DEFAULT 0,
    version_null_count INT          NOT NULL DEFAULT 0,
    chip               VARCHAR(64),
    sn                 VARCHAR(64),
    model              VARCHAR(64),
    last_active_time   DATETIME,
    last_offline_time  DATETIME,
    create_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_print_job (
    job_id        VARCHAR(64)  NOT NULL PRIMARY KEY,
    mac           VARCHAR(32)  NOT NULL,
    state         INT          NOT NULL,
    system_source VARCHAR(64),
    remark        VARCHAR(255),
    create_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_print_data (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    job_id      VARCHAR(64)  NOT NULL,
    mac         VARCHAR(32)  NOT NULL,
    print_data  LONGBLOB,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);
