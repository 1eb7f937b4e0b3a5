-- The table in which the worker marks each attachment SUCCESS or ERROR.
CREATE TABLE IF NOT EXISTS pdf_worker_status (
  module_id INT NOT NULL,
  attachment_id INT NOT NULL,
  status VARCHAR(16),
  date_completed DATETIME NULL
);
