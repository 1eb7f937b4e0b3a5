/*
 * DatabaseManagerTest configures a DatabaseManager for the local projectcloud_trunk database as
 * root. It connects either directly or after opening the SSH tunnel, then updateBothWays runs a
 * map-based update and a raw SQL update. Each result is read back through StatusRows' separate
 * connection. On the tunnel path, connectToSSH comes before connectToDatabase, and the database is
 * disconnected before SSH.
 */
package com.sydavio.projectcloud.databasemanager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * DatabaseManager against the local database, directly and through the SSH tunnel that
 * stubs/start.sh serves on 127.0.0.1:22 with the client key and known_hosts it writes.
 */
public class DatabaseManagerTest {
    private static final String SSH = "/tmp/coversheet-stubs/ssh/";
    /**
     * The raw SQL below hard-codes 9401, so this value must match it.
     */
    private static final int ATTACHMENT = 9401;

    private static DatabaseManager configured() {
        DatabaseManager dbm = new DatabaseManager();
        dbm.setDbUrl("localhost");
        dbm.setDbName("projectcloud_trunk");
        dbm.setDbUser("root");
        dbm.setDbPassword("");
        return dbm;
    }

    /** Updates the pending row with each form of update, then one that matches no row. */
    private static void updateBothWays(DatabaseManager dbm) throws Exception {
        StatusRows.pending(1, ATTACHMENT);
        // LinkedHashMap keeps the columns in insertion order, module_id then attachment_id.
        Map<String, String> setFields = new LinkedHashMap<String, String>();
        setFields.put("status", "STARTED");
        Map<String, String> whereFields = new LinkedHashMap<String, String>();
        whereFields.put("module_id", "1");
        whereFields.put("attachment_id", String.valueOf(ATTACHMENT));
        Assertions.assertTrue(dbm.update("pdf_worker_status", setFields, whereFields));
        Assertions.assertEquals("STARTED", StatusRows.status(ATTACHMENT));

        // This statement also sets date_completed, so the status reads "SUCCESS done".
        Assertions.assertTrue(dbm.update("UPDATE pdf_worker_status SET status = 'SUCCESS', date_completed = NOW() WHERE attachment_id = 9401"));
        Assertions.assertEquals("SUCCESS done", StatusRows.status(ATTACHMENT));

        // The row has module 1, so module 2 matches nothing; update returns false and the row
        // keeps its value.
        whereFields.put("module_id", "2");
        Assertions.assertFalse(dbm.update("pdf_worker_status", setFields, whereFields), "No row matches");
        Assertions.assertEquals("SUCCESS done", StatusRows.status(ATTACHMENT));
    }

    @Test
    public void connectUpdateAndDisconnect() throws Exception {
        DatabaseManager dbm = configured();
        Assertions.assertTrue(dbm.connectToDatabase());
        updateBothWays(dbm);
        Assertions.assertFalse(dbm.disconnectFromDatabase(), "Closed");
        // After disconnecting, update returns false instead of throwing.
        Assertions.assertFalse(dbm.update("UPDATE pdf_worker_status SET status = 'SUCCESS' WHERE attachment_id = 9401"));
    }

    @Test
    public void connectAndUpdateThroughSshTunnel() throws Exception {
        DatabaseManager dbm = configured();
        dbm.setSSHUser("root");
        dbm.setSSHKeyPath(SSH + "id_ecdsa");
        dbm.setSSHKnownHostPath(SSH + "known_hosts");
        dbm.setSSHHost("localhost");
        // The MySQL host is set apart from the SSH host and from the localhost URL set in
        // configured().
        dbm.setMySQLHost("127.0.0.1");
        // The tunnel must be open before connectToDatabase.
        Assertions.assertTrue(dbm.connectToSSH());
        Assertions.assertTrue(dbm.connectToDatabase());
        updateBothWays(dbm);
        // The result of disconnectFromDatabase is not checked on this path.
        dbm.disconnectFromDatabase();
        Assertions.assertTrue(dbm.disconnectFromSSH());
    }
}
