/*
 * Runs a long-lived worker that polls an SQS queue one message at a time, hands each message to
 * CoversheetCommon, and deletes it from the queue only after it is handled without error. Creating
 * the thread loads CoversheetConfiguration, lets args[0] choose the environment, and builds an SQS
 * client using the "<environment>-queue-user" credentials profile. run resolves the queue URL and
 * then loops while the shared static processing flag is true. Empty polls back off exponentially,
 * client-side AWS errors are counted to trigger alert emails and a process exit, and any other
 * error or a failed message clears the flag and ends the loop.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

public class CoversheetThread extends Thread{
    static Logger logger;
    /**
     * Instance field initializers run before the constructor body, so configuration is loaded
     * before args[0] is examined.
     */
    CoversheetConfiguration config = new CoversheetConfiguration();
    /**
     * Shared by run and ReceiverCallback; once set to false it ends the loop, and no code sets it
     * back to true.
     */
    private static boolean processing = true;
    static SqsClient sqsClient;

    public CoversheetThread (String[] args) throws IOException, Exception {
        logger = LogManager.getLogger(CoversheetThread.class);
        logger.info("Log4j2 config loaded from: " + System.getProperty("log4j.configurationFile"));
		//parse input for the queue.
        if (args.length > 0) { 
            logger.info(args[0]);
            // An argument that fails validation is ignored, leaving the environment from the
            // properties file in place.
            if(CoversheetConfiguration.ValidateEnvironment(args[0]))
            {
                CoversheetConfiguration.NPCL_ENVIRONMENT = args[0];
                CoversheetConfiguration.DEFAULT_QUEUE_NAME =  "all-" + CoversheetConfiguration.NPCL_ENVIRONMENT + "-pdf-queue";
            }
        } else { 
            logger.error("ENVIRONMENT IS NOT PROVIDED AT RUN TIME, DEFAULTING TO " + CoversheetConfiguration.NPCL_ENVIRONMENT);
        }
        // The profile name follows the environment, for example "staging" uses the profile
        // "staging-queue-user".
        sqsClient = SqsClient.builder().region(Region.US_EAST_1).credentialsProvider(ProfileCredentialsProvider.builder().profileName(CoversheetConfiguration.NPCL_ENVIRONMENT+"-queue-user").build()).build();
    }


    @Override
    public void run() {
        logger.info("Starting coversheet processor");

        try {
            // A failure here goes to the outer catch, which logs it as fatal and returns without
            // polling.
            String queueUrl = sqsClient.getQueueUrl(GetQueueUrlRequest.builder().queueName(CoversheetConfiguration.DEFAULT_QUEUE_NAME).build()).queueUrl();
            logger.info("Queue URL resolved: " + queueUrl);
            logger.info("AWS Profile: " + CoversheetConfiguration.NPCL_ENVIRONMENT+"-queue-user");

            ReceiverCallback callback = new ReceiverCallback();

            CoversheetCommon worker = new CoversheetCommon();

            // Idle backoff in milliseconds; consecutive empty polls sleep 1000, 2000, 4000, 8000,
            // 16000 and then 30000, because 32000 is capped to 30000.
            int backoff = 1000;
            int TransientRetryCount = 0;
            while (processing) {
                try {
                    // Long polling waits up to 10 seconds for a message and asks for at most one.
                    ReceiveMessageRequest receiveRequest = ReceiveMessageRequest.builder()
                            .queueUrl(queueUrl)
                            .waitTimeSeconds(10)
                            .maxNumberOfMessages(1)
                            .build();

                    List<Message> messages = sqsClient.receiveMessage(receiveRequest).messages();

                    // Any successful poll resets the transient error count; receiving a message
                    // also resets the idle backoff.
                    if (!messages.isEmpty()) {
                        backoff = 1000;
                        TransientRetryCount = 0;
                        for (Message message : messages) {
                            logger.info("Received message ID: " + message.messageId());
                            boolean success = callback.handleMessage(message);

                            // A message that is not deleted stays in SQS and can be received again
                            // after its visibility timeout.
                            if (success) {
                                sqsClient.deleteMessage(
                                        DeleteMessageRequest.builder().queueUrl(queueUrl)
                                                .receiptHandle(message.receiptHandle()).build());
                            } else {
                                logger.warn("Message is not processed");
                            }
                        }
                    } else {
                        logger.info("No messages found in queue.");
                        TransientRetryCount = 0;
                        Thread.sleep(backoff);
                        backoff = Math.min(backoff * 2, 30000); // max 30 seconds
                    }

                } catch (SdkClientException e) {
                    logger.warn("Transient AWS error: " + e.getMessage(), e);
                    // If this sleep is interrupted, the exception escapes this catch block to the
                    // outer catch and ends run.
                    Thread.sleep(2000); // retry after short delay
                    TransientRetryCount++;
                    // The counter is reset only by a successful poll, so it counts consecutive
                    // client-side errors.
                    backoff=1000;

                    // This uses ==, so the alert is sent once, on the third consecutive error.
                    if(TransientRetryCount==3)
                    {
                        logger.info("Sending Email at 3 at " + new Date());
                        EmailUtils.sendEmail("PDF Worker Alert: Unexpected error while processing PDF", e.getMessage());
                    }
                    //To prevent worker from never shutting down from transient IO / SDK errors,  shutdown worker after 15 consecutive transient AWS failures
                    if(TransientRetryCount>=15)
                    {
                        // The host name and timestamp go into the alert so the failing worker can
                        // be identified.
                        String host = InetAddress.getLocalHost().getHostName();
                        String now = Instant.now().toString();
                        logger.info("Sending Email at killing at " + new Date());
                        EmailUtils.sendEmail("PDF Worker Alert: Too many transient AWS errors",
                            "Shutting down after 15 consecutive transient errors.\n" +
                            "Last error: " + e.getMessage() + "\n" +
                            "Host: " + host + "\n" +
                            "Time: " + now + "\n" +
                            "\nThe monitor script (cron/systemd) will take care of restarting the processor automatically.");
                        // Ends the whole JVM, not just this thread.
                        System.exit(1);
                    }
                } catch (Exception e) {
                    // Any other error stops polling; run then returns and the thread ends.
                    logger.error("Unhandled error in processor loop: " + e.getMessage(), e);
                    processing = false;
                }
            }
        } catch (Exception e) {
            logger.fatal("Fatal startup error", e);
            processing = false;
        }

    }


    /**
     * Creates a new CoversheetCommon for each message and turns any exception into a false result.
     */
    private static class ReceiverCallback {
        private final Logger logger = LogManager.getLogger(CoversheetThread.class);

        public boolean handleMessage(Message message) {
            try {
                CoversheetCommon processor = new CoversheetCommon();
                processor.handleMessage(message);
                logger.info("Processed message: " + message.messageId());
                return true;
            } catch (Exception e) {
                logger.error("Error processing message: " + e.getMessage(), e);
                // A failure also stops the whole loop after the current poll, and the message is
                // left on the queue.
                processing = false;
                return false;
            }
        }
    }




    /**
     * Reads the stream as UTF-8 in 1024-character chunks and closes it when done; a null stream
     * returns an empty string.
     */
    private static String convertStreamToStr(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

}
