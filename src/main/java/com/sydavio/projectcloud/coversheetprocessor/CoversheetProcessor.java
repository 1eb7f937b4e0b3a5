/*
 * Entry point: logs the start time and starts one CoversheetThread with the command-line
 * arguments; main returns right after start while that thread keeps the process running.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.io.IOException;
import java.util.Date;

import javax.jms.JMSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoversheetProcessor{
    static Logger logger = LogManager.getLogger(CoversheetProcessor.class);

    public static void main(String[] args) throws JMSException, IOException, Exception {
        logger.info("Application Started at " + new Date());

        CoversheetThread coversheetThread = new CoversheetThread(args);
        coversheetThread.start();
    }
}
