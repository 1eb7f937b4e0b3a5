/*
 * JUnit 5 checks of DatabaseManager's setup rules. The setters reject null and empty values,
 * except that the password may be blank, and connect, disconnect and both update forms return
 * false before any connection exists. The last test makes a real connection and passes only when a
 * MySQL server at localhost:3306 holds that database and user.
 */
package com.sydavio.projectcloud.databasemanager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DatabaseManagerTest_Setup {

    private DatabaseManager dbmTester;
    /**
     * A new manager for each test means every test starts with both connection flags false.
     */
    @BeforeEach
    public void init()
    {
        dbmTester = new DatabaseManager();
    }

    @Test
    public void setDbPropertiesToNullOrEmptyString()
    {
         Assertions.assertFalse(dbmTester.setDbUrl(null), "Cannot set dbURL to null");
         Assertions.assertFalse(dbmTester.setDbName(null), "Cannot set dbName to null");
         Assertions.assertFalse(dbmTester.setDbUser(null), "Cannot set dbUser to null");
         // Null is refused for the password as well. The empty string is accepted, as
         // setupAndConnectToDatabase shows.
         Assertions.assertFalse(dbmTester.setDbPassword(null), "Cannot set dbPassword to null");
         Assertions.assertFalse(dbmTester.setDbUrl(""), "Cannot set dbURL to an empty string");
         Assertions.assertFalse(dbmTester.setDbName(""), "Cannot set dbName to an empty string");
         Assertions.assertFalse(dbmTester.setDbUser(""), "Cannot set dbUser to an empty string");
    }

    @Test
    public void checkDbConnectionWithoutConnecting()
    {
         Assertions.assertFalse(dbmTester.isDbConnected(), "No connection was made so isDbConnected should return false");
    }

    @Test
    public void connectToDatabaseWithoutProperties()
    {
         // Fails at the name and user guard, before the JDBC driver is loaded.
         Assertions.assertFalse( dbmTester.connectToDatabase(), "Need to set up properties before connecting to database");
    }

    @Test
    public void disconnectFromDatabaseWithoutBeingConnected()
    {
        // Returns false because the connected flag is false, not because closing failed.
        Assertions.assertFalse(dbmTester.disconnectFromDatabase(),"Need to be connected before you can disconnect");
    }

    @Test
    public void updateDatabaseWithoutConnectionByQuery()
    {
        // The text is never sent, because update returns at the dbConnected check.
        Assertions.assertFalse(dbmTester.update("QUERY THAT WILL FAIL"), "Can't update without a valid connection");
    }

    @Test
    public void updateDatabaseWithoutConnectionByFields()
    {
        String tableName = "TableName";
        // LinkedHashMap fixes the order in which column names and bound values are later paired.
        Map<String, String> setFields = new LinkedHashMap<String,String>();
        setFields.put("SET_COLUMN_NAME", "SET_COLUMN_VALUE");
        Map<String, String> whereFields = new LinkedHashMap<String,String>();
        whereFields.put("WHERE_COLUMN_NAME", "WHERE_COLUMN_VALUE");
        Assertions.assertFalse(dbmTester.update(tableName,setFields, whereFields), "Can't update without a valid connection");
    }

    @Test
    public void setupAndConnectToDatabase()
    {
         Assertions.assertTrue(dbmTester.setDbUrl("localhost"), "Valid url should return true for dbURL");
         Assertions.assertTrue(dbmTester.setDbName("projectcloud_trunk"), "Valid Name should return true for dbName");
         Assertions.assertTrue(dbmTester.setDbUser("root"), "Valid User should return true for dbUser");
         Assertions.assertTrue(dbmTester.setDbPassword(""), "Valid password can be any non-null string");
         // No SSH tunnel is opened, so the URL uses the default port 3306.
         Assertions.assertTrue(dbmTester.connectToDatabase(), "Connect to valid database");
         Assertions.assertTrue(dbmTester.isDbConnected(), "Connection is made so isDbConnected should return true");
    }

}
