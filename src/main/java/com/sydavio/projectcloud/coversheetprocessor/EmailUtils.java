/*
 * Sends an alert by running an external shell script, passing the subject and body in environment
 * variables, and blocks until the script finishes. Failures are only logged and never thrown, so
 * the processing loop goes on even when the alert cannot be sent.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailUtils {
    static Logger logger = LogManager.getLogger(EmailUtils.class);
    // The alert script reads the subject and body from the VAR1 and VAR2 environment variables
    public static void sendEmail(String subject, String msg) {
        ProcessBuilder processBuilder = null;
        Process process = null;
        try {
            // The script's output is never read.
            processBuilder = new ProcessBuilder("/usr/local/bin/coversheet_alert.sh");
            Map<String, String> env = processBuilder.environment();
            env.put("VAR1",subject);
            env.put("VAR2",msg);
            process = processBuilder.start();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                logger.error("Error while sending alert email from Coversheet Processer. {}", e.getMessage());
            }
        } catch (IOException e) {
            logger.error("Error while sending alert email from Coversheet Processer .{}", e.getMessage());
        } finally {
            if (process != null) {
                // Runs in every case, so a script that is still running after an interrupted wait
                // is stopped.
                process.destroy();
            }
        }
    }
}
