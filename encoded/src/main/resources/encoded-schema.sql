-- Tables of the encoded-serial plugin (MySQL; H2 in MySQL mode).
CREATE TABLE IF NOT EXISTS cfc_encoded_serial (
  id BIGINT NOT NULL,
  center VARCHAR(255),
  encoded_rule_code VARCHAR(255),
  encoded_rule_class VARCHAR(255),
  org_type VARCHAR(255),
  encoded_serial_prefix VARCHAR(255),
  encoded_serial_digit INT,
  encoded_serial_value BIGINT,
  eff_date VARCHAR(255),
  eff_type VARCHAR(255),
  eff_flag VARCHAR(255),
  rel_type VARCHAR(255),
  rel_id VARCHAR(255),
  org_id BIGINT,
  encoded_rule_method VARCHAR(255),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS cfc_encoded_serial_generate (
  id BIGINT NOT NULL,
  serial_id BIGINT,
  generate_prefix VARCHAR(255),
  generate_value INT,
  buyer_code VARCHAR(255),
  PRIMARY KEY (id)
);
