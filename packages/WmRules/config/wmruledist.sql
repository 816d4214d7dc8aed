CREATE TABLE IF NOT EXISTS wmruledist (audittimestamp TIMESTAMP, serverid VARCHAR(255));
