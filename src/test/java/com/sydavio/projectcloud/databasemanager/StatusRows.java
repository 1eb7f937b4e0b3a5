package com.sydavio.projectcloud.databasemanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Test helper: puts a pending row in pdf_worker_status and reads its status back, on its own
 * connection to the local database.
 */
public class StatusRows {
    private static Connection db;

    private static Connection db() throws SQLException {
        if (db == null) {
            db = DriverManager.getConnection("jdbc:mysql://localhost:3306/projectcloud_trunk", "root", "");
        }
        return db;
    }

    /** Replaces any row of the attachment with one pending row. */
    public static void pending(int moduleId, int attachmentId) throws SQLException {
        try (PreparedStatement s = db().prepareStatement("DELETE FROM pdf_worker_status WHERE attachment_id = ?")) {
            s.setInt(1, attachmentId);
            s.executeUpdate();
        }
        try (PreparedStatement s = db().prepareStatement(
                "INSERT INTO pdf_worker_status (module_id, attachment_id, status) VALUES (?, ?, 'PENDING')")) {
            s.setInt(1, moduleId);
            s.setInt(2, attachmentId);
            s.executeUpdate();
        }
    }

    /** The attachment's status, with " done" added once date_completed is set. */
    public static String status(int attachmentId) throws SQLException {
        try (PreparedStatement s = db().prepareStatement(
                "SELECT status, date_completed FROM pdf_worker_status WHERE attachment_id = ?")) {
            s.setInt(1, attachmentId);
            ResultSet r = s.executeQuery();
            r.next();
            return r.getString(1) + (r.getTimestamp(2) == null ? "" : " done");
        }
    }
}
