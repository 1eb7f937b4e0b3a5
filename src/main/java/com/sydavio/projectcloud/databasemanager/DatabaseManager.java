/*
 * Holds settings for a MySQL database and an optional SSH tunnel, opens both, and runs UPDATE
 * statements over the open JDBC connection. Callers fill settings through the setters first. They
 * may then call connectToSSH, which forwards a local port to the MySQL host and stores that port
 * in assignedPort. After that, connectToDatabase builds its JDBC URL from dbURL and assignedPort.
 * Both update methods work only while dbConnected is true. The dbConnected and sshConnected flags
 * are the state the connect, disconnect, update and status methods read or set.
 */
package com.sydavio.projectcloud.databasemanager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.sydavio.projectcloud.coversheetprocessor.CoversheetThread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseManager {
    private Logger logger;

    private boolean sshConnected;
    private int sshPort;
    private String sshUser;
    private String sshKeyPath;
    private String sshKnownHostPath;
    private String sshHost;
    private int localPort;
    /**
     * Port written into the JDBC URL. It stays at mySQLPort (3306) until connectToSSH replaces it
     * with the local end of the tunnel, so a tunneled connection needs connectToSSH to run before
     * connectToDatabase.
     */
    private int assignedPort;
    private final int mySQLPort = 3306;
    private String mySQLHost;
    private JSch jsch;
    private Session session;

    private boolean dbConnected;
    private String dbURL;
    private String dbName;
    private String dbUser;
    private String dbPassword;
    private String dbDriver;
    private String dbConnectionURL;
    private Connection dbConnection;

    public DatabaseManager()
    {
        logger = LogManager.getLogger(CoversheetThread.class);
        sshConnected = false;
        sshPort = 22;
        localPort = 4321;
        assignedPort = mySQLPort;

        dbConnected = false;
        dbDriver = "com.mysql.cj.jdbc.Driver";
    }

    public boolean connectToDatabase()
    {
        if(isNullOrEmpty(dbName) || isNullOrEmpty(dbUser) || dbPassword == null)
        {
            /*
             * DB name or User name is Null or not defined yet, database cannot be connected
             * DB Password can be blank
             */
            return false;
        }

        if(dbURL == null || dbURL.isEmpty())
         {
             dbURL = "localhost";
         }
         if(dbURL.endsWith("/"))
         {
             dbURL = dbURL.substring(0, dbURL.lastIndexOf("/"));
         }
         dbConnectionURL = "jdbc:mysql://" + dbURL + ":" + assignedPort + "/";

        try {

            // Setup database driver:
            Class.forName(dbDriver);

            logger.info("Attempting to connect to database: " + dbConnectionURL);

            // Setup database connection:
            dbConnection = DriverManager.getConnection(dbConnectionURL + dbName, dbUser, dbPassword);

            // The flag is read from the connection rather than set to true. If forName or
            // getConnection throws, the catch leaves dbConnected at its previous value, and that
            // value is returned.
            dbConnected = !dbConnection.isClosed();
        }
        catch(Exception e)
        {
            if(e instanceof NullPointerException)
            {
                logger.info("Something is null and going wrong! {}", e.getMessage());
            }
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        logger.info("Database connected: " + dbConnected);
        return dbConnected;
    }

    /**
     * Trims before testing, so a name or user made only of spaces still makes connectToDatabase
     * return false, although the setters accept it.
     */
    private boolean isNullOrEmpty(String str)
    {
        if(str == null || str.trim().isEmpty())
            return true;
        return false;
    }

    public boolean disconnectFromDatabase()
    {
        // When not connected this does nothing and returns false. Otherwise it returns false once
        // the connection reports closed, and stays true if close throws.
        if(dbConnected)
        {
            try{
                logger.info("Closing database connection...");
                dbConnection.close();
                dbConnected = !dbConnection.isClosed();
            }
            catch(SQLException e)
            {
                logger.error(e.getMessage());
            }
        }
        return dbConnected;
    }

    /**
     * Builds a parameterised UPDATE in which only values are bound, as strings, while the table
     * and column names go into the text directly. For set {status=done} and where {id=7} it runs
     * 'UPDATE t SET status = ? WHERE id = ?' with 'done' bound first and '7' second. An empty
     * where map adds no WHERE clause, so the update covers the whole table. Zero changed rows is
     * logged as an error and returns false.
     */
    public boolean update(String tableName, Map<String, String> setFields, Map<String, String> whereFields)
    {
        int updateStatus = 0;
        if(isNullOrEmpty(tableName) || setFields == null || setFields.isEmpty() || whereFields == null || !dbConnected)
        {
            return false;
        }
        // UPDATE tableName SET setFields[field 0] = setFields[value 0] WHERE table = value
        String query = "UPDATE " + tableName + " SET " + dbFieldToString(setFields);
        if(!whereFields.isEmpty()) {
            // Several where columns are joined with AND by rewriting the commas dbFieldToString
            // placed between them, so 'a = ?, b = ?' becomes 'a = ? AND b = ?'.
            query += " WHERE " + dbFieldToString(whereFields).replace(" = ?, ", " = ? AND ");
        }
        try(PreparedStatement s = dbConnection.prepareStatement(query))
        {
            // Values must follow the order in which dbFieldToString walked the maps: set values
            // first, then where values, each in its map's iteration order.
            int index = 1;
            for(Map.Entry<String, String> pair : setFields.entrySet())
            {
                s.setString(index++, pair.getValue());
            }
            for(Map.Entry<String, String> pair : whereFields.entrySet())
            {
                s.setString(index++, pair.getValue());
            }
            logger.info("Updating database, query:\n" + query);
            updateStatus = s.executeUpdate();
            if(updateStatus > 0 )
            {
                return true;
            }
            else
            {
               logger.error("Error updating table, update status: " + updateStatus);
            }
        }
        catch(SQLException e)
        {
            logger.error(e.getMessage());
            logger.error("SQLException: ", e);
        }
        return false;
    }

    /**
     * Runs caller-built SQL text unchanged through a plain Statement. It returns true only when
     * the update count is above zero.
     */
    public boolean update(String query)
    {
        int updateStatus = 0;
        if(query == null || query.isEmpty() || !dbConnected)
        {
            return false;
        }
        try(Statement s = dbConnection.createStatement())
        {
            logger.info("Updating database, query:\n" + query);
            updateStatus = s.executeUpdate(query);
            if(updateStatus > 0 )
            {
                return true;
            }
            else
            {
                logger.error("Error updating table, update status: " + updateStatus);
            }
        }
        catch(SQLException e)
        {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Joins keys as 'key = ?' and cuts off the final ', ', so keys a and b give 'a = ?, b = ?'. It
     * returns null for an empty map, which update avoids by checking for emptiness first.
     */
    private String dbFieldToString(Map<String, String> fields)
    {
        if(fields.isEmpty())
            return null;
        String returnString = "";
        Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<String, String> pair = it.next();
            returnString += pair.getKey() + " = ?, ";
        }
        if(returnString.endsWith(", "))
        {
            returnString = returnString.substring(0, returnString.lastIndexOf(", "));
        }
        return returnString;
    }

    public boolean setDbUrl(String url)
    {
        if(url != null && !url.isEmpty())
        {
            this.dbURL = url;
            return true;
        }
        return false;
    }

    public boolean setDbName(String name)
    {
        if(name != null && !name.isEmpty())
        {
            this.dbName = name;
            return true;
        }
        return false;
    }

    public boolean setDbUser(String user)
    {
        if(user != null && !user.isEmpty())
        {
            this.dbUser = user;
            return true;
        }
        return false;
    }

    /**
     * Unlike the other setters, this one stores an empty string, which matches connectToDatabase
     * rejecting only a null password.
     */
    public boolean setDbPassword(String pass)
    {
        // Allow the password to be blank
        if(pass == null)
            return false;
        this.dbPassword = pass;
        return true;
    }

    public boolean isDbConnected()
    {
        return this.dbConnected;
    }

    /**
     * Opens a key-authenticated SSH session checked against a known-hosts file, then forwards
     * localPort here to mySQLHost:3306 as reached from the SSH host. Any exception is logged and
     * returns false.
     */
    public boolean connectToSSH()
    {
        if(sshUser == null || sshUser.isEmpty() || sshKeyPath == null || sshKeyPath.isEmpty() ||
                sshKnownHostPath == null ||sshKnownHostPath.isEmpty() || sshHost == null || sshHost.isEmpty())
        {
            logger.error("Error with ssh configuration");
            return false;
        }

        try
        {
            jsch = new JSch();
            session = jsch.getSession(sshUser, sshHost, sshPort);
            jsch.addIdentity(sshKeyPath);
            jsch.setKnownHosts(sshKnownHostPath);
            logger.info("Opening SSH Connection to: " + sshHost);
            session.connect();
            sshConnected = session.isConnected();
            // JSch returns the local port it bound, 4321 for the default request. Storing it in
            // assignedPort sends the next connectToDatabase through the tunnel.
            assignedPort = session.setPortForwardingL(localPort, mySQLHost, mySQLPort);
            logger.info("localhost:" + assignedPort + " -> " + mySQLHost + ":" + mySQLPort);
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
            return false;
        }
        return sshConnected;
    }

    /**
     * Needs a prior connectToSSH, since session is created only there. It returns true once the
     * session reports it is disconnected, and sshConnected keeps its last value.
     */
    public boolean disconnectFromSSH()
    {
        logger.info("Closing SSH Connection");
        session.disconnect();
        return !session.isConnected();
    }

    public boolean setSSHUser(String user)
    {
        if(user != null && !user.isEmpty())
        {
            this.sshUser = user;
            return true;
        }
        return false;
    }

    public boolean setSSHKeyPath(String keyPath)
    {
        if(keyPath!= null && !keyPath.isEmpty())
        {
            this.sshKeyPath = keyPath;
            return true;
        }
        return false;
    }

    public boolean setSSHKnownHostPath(String knownHostPath)
    {
        if(knownHostPath!= null && !knownHostPath.isEmpty())
        {
            this.sshKnownHostPath = knownHostPath;
            return true;
        }
        return false;
    }

    public boolean setSSHHost(String host)
    {
        if(host != null && !host.isEmpty())
        {
            this.sshHost = host;
            return true;
        }
        return false;
    }

    public boolean setMySQLHost(String host)
    {
        if(host != null && !host.isEmpty())
        {
            this.mySQLHost = host;
            return true;
        }
        return false;
    }

    public boolean isSSHConnected()
    {
        return sshConnected;
    }
}
