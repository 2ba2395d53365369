CREATE TABLE IF NOT EXISTS file_info (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    create_time TIMESTAMP,
    file_origin_name VARCHAR(255),
    file_real_name VARCHAR(255),
    file_suffix VARCHAR(64),
    dir VARCHAR(500),
    classify VARCHAR(255),
    system VARCHAR(255)
);
