package com.sydavio.projectcloud.coversheetprocessor;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.sqs.SqsClient;

/**
 * The environment as CoversheetThread's constructor and CoversheetConfiguration choose it. The
 * settings are static and shared, so the test puts them back.
 */
public class CoversheetConfigurationTest {

    @Test
    public void environmentComesFromDefaultOrValidArgument() throws Exception {
        String environment = CoversheetConfiguration.NPCL_ENVIRONMENT;
        SqsClient client = CoversheetThread.sqsClient;
        try {
            CoversheetConfiguration.NPCL_ENVIRONMENT = null;
            new CoversheetThread(new String[] {});
            Assertions.assertEquals("staging", CoversheetConfiguration.NPCL_ENVIRONMENT);
            Assertions.assertEquals("all-staging-pdf-queue", CoversheetConfiguration.DEFAULT_QUEUE_NAME);

            // The thread reads the argument; each message's new configuration then switches to it.
            new CoversheetThread(new String[] {"development"});
            new CoversheetConfiguration();
            Assertions.assertEquals("all-development-pdf-queue", CoversheetConfiguration.DEFAULT_QUEUE_NAME);
            Assertions.assertEquals("projectcloud-development", CoversheetConfiguration.ACTIVE_S3_BUCKET);
            // Every environment names the same local database, so the very values are compared.
            Assertions.assertSame(CoversheetConfiguration.DEV_DB_SERVER, CoversheetConfiguration.ACTIVE_DB_SERVER);
            Assertions.assertSame(CoversheetConfiguration.DEV_DB_NAME, CoversheetConfiguration.ACTIVE_DB_NAME);
            Assertions.assertSame(CoversheetConfiguration.DEV_DB_USER, CoversheetConfiguration.ACTIVE_DB_USER);
            Assertions.assertSame(CoversheetConfiguration.DEV_DB_PASS, CoversheetConfiguration.ACTIVE_DB_PASS);

            new CoversheetThread(new String[] {"nowhere"});
            Assertions.assertEquals("development", CoversheetConfiguration.NPCL_ENVIRONMENT);
            Assertions.assertEquals("all-development-pdf-queue", CoversheetConfiguration.DEFAULT_QUEUE_NAME);
        } finally {
            CoversheetConfiguration.NPCL_ENVIRONMENT = environment;
            new CoversheetConfiguration();
            CoversheetThread.sqsClient = client;
        }
    }
}
