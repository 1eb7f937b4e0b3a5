/*
 * Loads config.properties from the classpath into static fields, picks one environment's database
 * and S3 values as the ACTIVE ones, and makes sure a temp directory exists. The constructor
 * creates the inner CoversheetGetPropertyValues helper and calls getPropValues first, because that
 * call sets TMP_DIRECTORY_PATH, which the constructor then checks or creates. Every field is
 * static, so every instance and every other class shares one copy, and each new instance reloads
 * the file and overwrites it. NPCL_ENVIRONMENT is the exception: when it is already set before
 * loading, it wins over the file's default and decides which environment becomes active.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.ConfigurationException;

import software.amazon.awssdk.regions.Region;

public class CoversheetConfiguration {
	/**
	 * Derived as "all-" + environment + "-pdf-queue", for example "staging" gives
	 * "all-staging-pdf-queue"; set in getPropValues and set again by CoversheetThread when a valid
	 * environment is passed on the command line.
	 */
	public static String DEFAULT_QUEUE_NAME;
	public static final Region DEFAULT_REGION = Region.US_EAST_1;

	/**
	 * Stays null until a constructor call finds or creates the directory.
	 */
	public static File TMP_DIRECTORY;
	/**
	 * Read from the "tmp-directory" property.
	 */
	public static String TMP_DIRECTORY_PATH;

    //Database
    public static String ACTIVE_DB_SERVER;
    /**
     * The ACTIVE_* values are copies of one environment's group, chosen by the switch at the end
     * of getPropValues.
     */
    public static String ACTIVE_DB_NAME;
    public static String ACTIVE_DB_USER;
    public static String ACTIVE_DB_PASS;

    /**
     * Each per-environment value comes from its own property key; Properties.getProperty returns
     * null for a missing key, so an absent entry leaves the field null without any error.
     */
    public static String DEV_DB_SERVER;
    public static String DEV_DB_NAME;
    public static String DEV_DB_USER;
    public static String DEV_DB_PASS;

    public static String STAGING_DB_SERVER;
    public static String STAGING_DB_NAME;
    public static String STAGING_DB_USER;
    public static String STAGING_DB_PASS;

    public static String ESPRESSO_DB_SERVER;
    public static String ESPRESSO_DB_NAME;
    public static String ESPRESSO_DB_USER;
    public static String ESPRESSO_DB_PASS;

    public static String PROD_DB_SERVER;
    public static String PROD_DB_NAME;
    public static String PROD_DB_USER;
    public static String PROD_DB_PASS;


    //For AWS S3
    public static String ACTIVE_S3_BUCKET;
    /**
     * Copied from one of the four bucket fields below by the same switch that fills the
     * ACTIVE_DB_* fields.
     */
    public static String PRODUCTION_S3_BUCKET;
    public static String STAGING_S3_BUCKET;
    public static String ESPRESSO_S3_BUCKET;
    public static String DEVELOPMENT_S3_BUCKET;
    /**
     * Either set from the command line before configuration loads, or taken from
     * "default-npcl-environment"; a value already set here is neither replaced nor revalidated by
     * getPropValues.
     */
    public static String NPCL_ENVIRONMENT;


    public static final String DB_DRIVER = "com.mysql.jdbc.Driver";

    //stored values for services needed by this application
    public static final int TYPE_SUBMITTAL = 1;
    public static final int TYPE_RFI = 2;

    /**
     * Any failure, whether a missing file, an invalid environment or an unusable directory,
     * propagates out, so no instance exists with half-checked settings.
     */
    public CoversheetConfiguration() throws IOException, Exception{
        CoversheetGetPropertyValues properties = new CoversheetGetPropertyValues();
        properties.getPropValues();
        // If "tmp-directory" is missing, TMP_DIRECTORY_PATH is null and the File constructor
        // throws NullPointerException.
        File folder = new File(TMP_DIRECTORY_PATH);
        // Passes when the path is already a directory, or when mkdirs creates it together with any
        // missing parents; if a regular file sits at that path, mkdirs returns false and the
        // exception below is thrown.
        if (!((folder.exists() && folder.isDirectory())
            || folder.mkdirs())) {
            throw new ConfigurationException("Unable to find or locate the " + TMP_DIRECTORY_PATH + " directory");
        }
        else{
            TMP_DIRECTORY = folder;
        }
    }


    //validates that the provided value is a proper Environment value for the cloud server
    public static boolean ValidateEnvironment(String environment){
        // Case-insensitive, so "Production" passes while "prod" does not; a null argument would
        // throw NullPointerException, which is why callers check for null first.
        if( environment.equalsIgnoreCase("staging")
            || environment.equalsIgnoreCase("development")
            || environment.equalsIgnoreCase("production")
            || environment.equalsIgnoreCase("espresso"))
        {
            return true;
        }else{
            return false;
        }
    }


    /**
     * A non-static inner class, so it needs an enclosing CoversheetConfiguration instance; it
     * writes straight into the outer class's static fields.
     */
    public class CoversheetGetPropertyValues {
        String result = "";
        /**
         * Kept as a field so the finally block can close it whether loading succeeds or fails.
         */
        InputStream inputStream;

        public String getPropValues() throws IOException, Exception {

            try {
                Properties prop = new Properties();
                String propFileName = "config.properties";

                // getResourceAsStream returns null instead of throwing when the file is not on the
                // classpath, so that case is turned into FileNotFoundException below.
                inputStream = getClass().getClassLoader().getResourceAsStream(propFileName);
                if (inputStream != null) {
                    prop.load(inputStream);
                } else {
                    throw new FileNotFoundException("property file '" + propFileName + "' not found in the classpath");
                }

                String npclEnvironment = prop.getProperty("default-npcl-environment");

                //Prod database variables
                PROD_DB_SERVER = prop.getProperty("production-db-server");
                PROD_DB_NAME = prop.getProperty("production-db-name");
                PROD_DB_USER = prop.getProperty("production-db-user");
                PROD_DB_PASS = prop.getProperty("production-db-pass");
                //staging variables
                STAGING_DB_SERVER = prop.getProperty("stage-db-server");
                STAGING_DB_NAME = prop.getProperty("stage-db-name");
                STAGING_DB_USER = prop.getProperty("stage-db-user");
                STAGING_DB_PASS = prop.getProperty("stage-db-pass");
                //Espresso database variables
                ESPRESSO_DB_SERVER = prop.getProperty("espresso-db-server");
                ESPRESSO_DB_NAME = prop.getProperty("espresso-db-name");
                ESPRESSO_DB_USER = prop.getProperty("espresso-db-user");
                ESPRESSO_DB_PASS = prop.getProperty("espresso-db-pass");
                //dev database variables
                DEV_DB_SERVER = prop.getProperty("dev-db-server");
                DEV_DB_NAME = prop.getProperty("dev-db-name");
                DEV_DB_USER = prop.getProperty("dev-db-user");
                DEV_DB_PASS = prop.getProperty("dev-db-pass");

                //Set values fetched from the properties file
                CoversheetConfiguration.ESPRESSO_S3_BUCKET = prop.getProperty("espresso-s3-bucket");
                CoversheetConfiguration.STAGING_S3_BUCKET = prop.getProperty("stage-s3-bucket");
                CoversheetConfiguration.PRODUCTION_S3_BUCKET = prop.getProperty("production-s3-bucket");
                CoversheetConfiguration.DEVELOPMENT_S3_BUCKET = prop.getProperty("dev-s3-bucket");
                CoversheetConfiguration.TMP_DIRECTORY_PATH = prop.getProperty("tmp-directory");

                //validate the environment with the one passed in
                if(CoversheetConfiguration.NPCL_ENVIRONMENT == null){
                    if(npclEnvironment == null || !CoversheetConfiguration.ValidateEnvironment(npclEnvironment))
                    {
                        throw new ConfigurationException("Missing or Invalid Configuration for NPCL Environemnt");
                    }
                    CoversheetConfiguration.NPCL_ENVIRONMENT = npclEnvironment;
                }
                CoversheetConfiguration.DEFAULT_QUEUE_NAME =  "all-" + CoversheetConfiguration.NPCL_ENVIRONMENT + "-pdf-queue";
                //switch to the correct environment
                switch(CoversheetConfiguration.NPCL_ENVIRONMENT.toLowerCase()){
                    case "production":
                        CoversheetConfiguration.ACTIVE_S3_BUCKET = CoversheetConfiguration.PRODUCTION_S3_BUCKET;
                        CoversheetConfiguration.ACTIVE_DB_SERVER = CoversheetConfiguration.PROD_DB_SERVER;
                        CoversheetConfiguration.ACTIVE_DB_NAME = CoversheetConfiguration.PROD_DB_NAME;
                        CoversheetConfiguration.ACTIVE_DB_USER = CoversheetConfiguration.PROD_DB_USER;
                        CoversheetConfiguration.ACTIVE_DB_PASS = CoversheetConfiguration.PROD_DB_PASS;
                        break;
                    case "staging":
                        CoversheetConfiguration.ACTIVE_S3_BUCKET = CoversheetConfiguration.STAGING_S3_BUCKET;
                        CoversheetConfiguration.ACTIVE_DB_SERVER = CoversheetConfiguration.STAGING_DB_SERVER;
                        CoversheetConfiguration.ACTIVE_DB_NAME = CoversheetConfiguration.STAGING_DB_NAME;
                        CoversheetConfiguration.ACTIVE_DB_USER = CoversheetConfiguration.STAGING_DB_USER;
                        CoversheetConfiguration.ACTIVE_DB_PASS = CoversheetConfiguration.STAGING_DB_PASS;
                        break;
                    case "espresso":
                        CoversheetConfiguration.ACTIVE_S3_BUCKET = CoversheetConfiguration.ESPRESSO_S3_BUCKET;
                        CoversheetConfiguration.ACTIVE_DB_SERVER = CoversheetConfiguration.ESPRESSO_DB_SERVER;
                        CoversheetConfiguration.ACTIVE_DB_NAME = CoversheetConfiguration.ESPRESSO_DB_NAME;
                        CoversheetConfiguration.ACTIVE_DB_USER = CoversheetConfiguration.ESPRESSO_DB_USER;
                        CoversheetConfiguration.ACTIVE_DB_PASS = CoversheetConfiguration.ESPRESSO_DB_PASS;
                        break;
                    case "development":
                        CoversheetConfiguration.ACTIVE_S3_BUCKET = CoversheetConfiguration.DEVELOPMENT_S3_BUCKET;
                        CoversheetConfiguration.ACTIVE_DB_SERVER = CoversheetConfiguration.DEV_DB_SERVER;
                        CoversheetConfiguration.ACTIVE_DB_NAME = CoversheetConfiguration.DEV_DB_NAME;
                        CoversheetConfiguration.ACTIVE_DB_USER = CoversheetConfiguration.DEV_DB_USER;
                        CoversheetConfiguration.ACTIVE_DB_PASS = CoversheetConfiguration.DEV_DB_PASS;
                        break;
                }


            } catch (Exception e) {
                System.out.println("Exception: " + e);
                throw e;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return "CoversheetConfiguration Invoked! to create " + TMP_DIRECTORY_PATH;
    }
}
