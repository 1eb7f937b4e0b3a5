/*
 * Turns queued pdftk jobs into finished PDFs in S3 and status rows in a database. handleMessage
 * parses a JSON message into shared job state (type, ids, source and cover lists, xfdf text), then
 * passes each command to processCommand. processCommand rewrites the command's file arguments into
 * local temp paths, downloading S3 inputs through getFileFromS3 and writing xfdf through
 * createXfdfFile. executeCommand runs the rebuilt pdftk line, and on a zero exit code uploadFile
 * copies the result to several S3 keys and marks the attachment SUCCESS; failures along the way
 * call attachmentError to mark it ERROR. The per-job lists and flags are static, so every instance
 * reads and writes the same values, and the constructor must run first because it builds the S3
 * client and database connection the other methods use.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import com.sydavio.projectcloud.databasemanager.DatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;

public class CoversheetCommon {
	    /**
	     * Static so the static ensureQueueExists can log without an instance; the constructor
	     * assigns the same logger again.
	     */
	    static Logger logger = LogManager.getLogger(CoversheetThread.class);
	    /**
	     * Static and replaced each time an instance is constructed, so all instances share
	     * whichever client was built last; it is null until the first constructor call.
	     */
	    public static S3Client S3_SERVICE;
	    /**
	     * Per-instance job state: outputKey and outputFile are overwritten by each file argument
	     * processCommand handles and then by uploadFile, while projectId and xfdfContents are set
	     * from each message.
	     */
	    private String outputKey, outputFile, projectId, xfdfContents;
	    /**
	     * type selects the submittal or RFI branches everywhere and is also written as module_id
	     * in the database; typeId names the shared coversheet files. Both are set by
	     * handleMessage.
	     */
	    private static int type, typeId;
	    /**
	     * Comma-split lists from the message. processCommand and uploadFile read index 0,
	     * handleMessage drops the first srcFile entry after each non fill_form command, and
	     * cvrFile is not shortened in this class.
	     */
	    private static ArrayList<String> cvrFile, srcFile;
	    /**
	     * Pending attachment ids for the current message, consumed from index 0 in step with
	     * srcFile; empty when AttachmentId was empty or the text null.
	     */
	    private static ArrayList<Integer> attachmentIds;
	    /**
	     * True when the current command contains " cat "; set by processCommand and read by
	     * uploadFile to choose the key layout.
	     */
	    private static boolean coupling = false;
	    /**
	     * Both are built in the constructor; the database manager stays connected across messages
	     * and updateDatabase reconnects it when it has dropped.
	     */
	    private CoversheetConfiguration config;
	    private DatabaseManager dbm;

	    /**
	     * The configuration object is created before any CoversheetConfiguration static value is
	     * read here, and any failure propagates because the constructor declares Exception.
	     */
	    public CoversheetCommon() throws Exception {
	        logger = LogManager.getLogger(CoversheetThread.class);
	        config = new CoversheetConfiguration();
	        logger.info(config.toString());

	        logger.info("Environment: " + CoversheetConfiguration.NPCL_ENVIRONMENT);
	        
	        // The client is fixed to us-east-1 and reads credentials from a local AWS profile
	        // named after the environment plus a -data-user suffix, so an environment value dev
	        // gives the profile dev-data-user.
	        S3_SERVICE = S3Client.builder()
	        		.region(Region.US_EAST_1)
	                .credentialsProvider(ProfileCredentialsProvider.builder().profileName(CoversheetConfiguration.NPCL_ENVIRONMENT+"-data-user").build())
	                .build();
	        
	        // connectToDatabase runs once here; later work relies on updateDatabase reconnecting,
	        // while the error methods only check isDbConnected.
	        this.dbm = new DatabaseManager();
			this.dbm.setDbUrl(CoversheetConfiguration.ACTIVE_DB_SERVER);
	    	this.dbm.setDbName(CoversheetConfiguration.ACTIVE_DB_NAME);
		    this.dbm.setDbUser(CoversheetConfiguration.ACTIVE_DB_USER);
			this.dbm.setDbPassword(CoversheetConfiguration.ACTIVE_DB_PASS);
			this.dbm.connectToDatabase();
	    }

	    /**
	     * A successful URL lookup only logs; a missing queue, signalled by
	     * QueueDoesNotExistException, is created with default attributes. Any other SQS exception
	     * propagates to the caller.
	     */
	    public static void ensureQueueExists(SqsClient sqsClient, String queueName) {
	        try {
	            GetQueueUrlRequest getQueueRequest = GetQueueUrlRequest.builder()
	                    .queueName(queueName)
	                    .build();
	            GetQueueUrlResponse getQueueResponse = sqsClient.getQueueUrl(getQueueRequest);
	            logger.info("Queue exists: " + getQueueResponse.queueUrl());
	        } catch (QueueDoesNotExistException e) {
	            CreateQueueRequest createQueueRequest = CreateQueueRequest.builder()
	                    .queueName(queueName)
	                    .build();
	            sqsClient.createQueue(createQueueRequest);
	            logger.info("Queue created: " + queueName);
	        }
	    }
	    
	    public void uploadFile(){
	    	    
	        // The pdftk result is expected at the temp directory plus outputFile, the name
	        // processCommand last recorded while rebuilding the command.
	        File output = new File(CoversheetConfiguration.TMP_DIRECTORY.getAbsolutePath() + "/" + this.outputFile);
	        // srcFile.get(0) runs before a branch is chosen, so an empty srcFile throws here for
	        // any job; the exception reaches the per-command catch in handleMessage. Keys left
	        // empty are only used by the branches that fill them.
	        String curSrcFile = srcFile.get(0), outputKeyOriginal = "", outputKeyRaw = "", outputKeyCoversheet = "", outputKeyRFI = "";
	        int attachmentId = 0;
			// Non-coupling jobs key on the last pending attachment id, except the original copy,
			// which uses the first. With projectId 5 and attachmentIds [3, 8], a submittal writes
			// projects/5/submittal/8/cover_sheet.pdf and
			// projects/5/submittal/3/original-cover_sheet.pdf.
			if(coupling == false){
	        	switch (type){
					case CoversheetConfiguration.TYPE_SUBMITTAL: // Submittal - non coupling
	                    logger.info("Submittal - non coupling");
	                    // use last index for output
	        			attachmentId = attachmentIds.get(attachmentIds.size() -1);
                        
                        // s3 folder for kickout
	                    outputKey = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(attachmentIds.size() -1)) + "/cover_sheet.pdf";
	                    
                        // original pdf (first)
	                    outputKeyOriginal = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(0)) + "/original-cover_sheet.pdf";
	                    
                        // Submittal - coversheet (kickout)
	                    outputKeyCoversheet = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(attachmentIds.size() -1)) + "/cover_sheet.pdf";
	        		break;
					// With typeId 42 the RFI branch also fills outputKeyRFI as
					// projects/5/coversheet/rfi-42.pdf, one key per RFI regardless of which
					// attachment is processed.
					case CoversheetConfiguration.TYPE_RFI: // RFI - non coupling
                        logger.info("RFI - non coupling");                              
                        // use last index for output
	        			attachmentId = attachmentIds.get(attachmentIds.size() -1);

                        // s3 folder for kickout
	                    outputKey = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(attachmentIds.size() -1)) + "/cover_sheet.pdf";

                        // RFI - coversheet (kickout)
                        outputKeyRFI = "projects/" + projectId + "/coversheet/" + "rfi-" + typeId + ".pdf";

                        // original pdf - (first)
	                    outputKeyOriginal = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(0)) + "/original-cover_sheet.pdf";
                        
                        // RFI - attachments ("cover_sheet.pdf")
	                    outputKeyCoversheet = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(attachmentIds.size() -1)) + "/cover_sheet.pdf";
	    				break;
	    			// Any other type leaves every key empty and attachmentId at 0.
	    			default:
	    				break;
	    		}
	    		
	    	} else{
	    		// Coupling jobs key on the first pending id and the source's base name. For
	    		// curSrcFile projects/5/submittal/9/plan.pdf and ids [9]: outputKey
	    		// projects/5/submittal/9/plan, outputKeyOriginal
	    		// projects/5/submittal/9/original-plan, outputKeyRaw
	    		// projects/5/submittal/9/plan.pdf. A source path with no dot makes substring throw
	    		// before any upload.
	    		switch (type){
					case CoversheetConfiguration.TYPE_SUBMITTAL: // Submittal - coupling
						logger.info("Submittal - coupling");
					    // use first index for output
	        			attachmentId = attachmentIds.get(0);

                        // base content named after the source file
	                    outputKey = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(0)) + "/" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1, curSrcFile.lastIndexOf("."));

                        // submittal - coversheet (couples)
                        outputKeyCoversheet = "projects/" + projectId + "/coversheet/submittal-" + typeId + ".pdf";

                        // original pdf 
                        outputKeyOriginal = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(0)) + "/original-" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1, curSrcFile.lastIndexOf("."));
                        
                        // original pdf source
                        outputKeyRaw = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(0)) + "/" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1);
	    				break;
	    			// This branch sets no outputKeyCoversheet, and the upload below writes the
	    			// coversheet key in coupling mode only for submittals.
	    			case CoversheetConfiguration.TYPE_RFI: // RFI - coupling
						logger.info("RFI - coupling");
					    // use first index for output
	        			attachmentId = attachmentIds.get(0);

                        // RFI - attachment (couples)
						outputKey = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(0)) + "/" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1, curSrcFile.lastIndexOf("."));
						
						// original pdf
	                    outputKeyOriginal = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(0)) + "/original-" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1, curSrcFile.lastIndexOf("."));
						
						// original pdf source
	                    outputKeyRaw = "projects/" + projectId + "/rfi/" + String.valueOf(attachmentIds.get(0)) + "/" + curSrcFile.substring(curSrcFile.lastIndexOf("/")+1);
	    				break;
	    			default:
	    				break;
	    		}
		}
	        
	        // Uploads happen only when pdftk left its output file; otherwise the attachment chosen
	        // above is marked ERROR.
	        if(output.exists()){
	        	logger.info("S3_UPLOAD: " + CoversheetConfiguration.TMP_DIRECTORY + outputFile + " to " + outputKey+"\n\n");
	            // All puts share one try, so an S3 failure on any put skips the later puts and the
	            // SUCCESS update, and marks the attachment ERROR instead.
	            try {
	                // Kickout S3 folder
	                S3_SERVICE.putObject(PutObjectRequest.builder()
	                		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
	                        .key(outputKey)
	                        .contentType("application/pdf")
	                        .build(), RequestBody.fromFile(output));
	                
	                logger.info("S3_UPLOAD: " + output.getName() + " to " + outputKeyOriginal);
	                
	                // The head check is diagnostic: its failures are logged and caught here, so
	                // uploading continues either way.
	                try {
	                    HeadObjectResponse headResponse = S3_SERVICE.headObject(HeadObjectRequest.builder()
	                            .bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
	                            .key(outputKey)
	                            .build());
	
	                    logger.info("S3_VERIFY: Upload confirmed for key: {}", outputKey);
	                    logger.info("Size: {} bytes, Content-Type: {}", headResponse.contentLength(), headResponse.contentType());
	
	                } catch (NoSuchKeyException e) {
	                    logger.error("S3_VERIFY FAILED: File not found in bucket for key: {}", outputKey);
	                } catch (S3Exception e) {
	                    logger.error("S3_VERIFY FAILED: S3 error while checking object: {}", e.getMessage(), e);
	                }
	                
	                
	                // original pdf
	                S3_SERVICE.putObject(PutObjectRequest.builder()
	                		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
	                        .key(outputKeyOriginal)
	                        .contentType("application/pdf")
	                        .build(), RequestBody.fromFile(output));
	                
	                // Coupling submittals also get the merged PDF under the shared coversheet key;
	                // every coupling job then stores the untouched source under outputKeyRaw with
	                // no content type set.
	                if (coupling == true) {
	                
	                	logger.info("S3_UPLOAD: " + CoversheetConfiguration.TMP_DIRECTORY + curSrcFile.substring(curSrcFile.lastIndexOf("/")) + " to " + outputKeyRaw+"\n\n");
	                
		                if(type == CoversheetConfiguration.TYPE_SUBMITTAL){	
		                    S3_SERVICE.putObject(PutObjectRequest.builder()
		                    		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
		                            .key(outputKeyCoversheet)
		                            .contentType("application/pdf")
		                            .build(), RequestBody.fromFile(output));
	
		                }
		                
		                // original pdf source
		                File rawFile = new File(CoversheetConfiguration.TMP_DIRECTORY + curSrcFile.substring(curSrcFile.lastIndexOf("/")));
		                S3_SERVICE.putObject(PutObjectRequest.builder()
		                		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
		                        .key(outputKeyRaw)
		                        .build(), RequestBody.fromFile(rawFile));
	            
	                } else { // non-coupling
	                	
	                	// prepared coversheet
	                	S3_SERVICE.putObject(PutObjectRequest.builder()
	    	                		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
	    	                        .key(outputKeyCoversheet)
	    	                        .contentType("application/pdf")
	    	                        .build(), RequestBody.fromFile(output));
	                
	                
	                	if (type == CoversheetConfiguration.TYPE_RFI) {
		                	// RFI - coversheet
		                	S3_SERVICE.putObject(PutObjectRequest.builder()
		    	                		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
		    	                        .key(outputKeyRFI)
		    	                        .contentType("application/pdf")
		    	                        .build(), RequestBody.fromFile(output));
	                	}
	                
	                }
	                // The type is passed as module_id, so the row closed is the open one for this
	                // type and attachment.
	                updateDatabase(type, attachmentId, "SUCCESS");
	            	
	            } catch (S3Exception e) {
	                logger.info("Caught S3Exception - S3 rejected the request.");
	                logger.info("Error Message:    " + e.getMessage());
	                logger.info("HTTP Status Code: " + e.statusCode());
	                logger.info("AWS Error Code:   " + e.awsErrorDetails().errorCode());
	                logger.info("Error Type:       " + e.awsErrorDetails().errorMessage());
	                logger.info("Request ID:       " + e.requestId());
	            	attachmentError(attachmentId);
	            } catch (Exception e) {
	                logger.info("Caught client-side exception.");
	                logger.info("Error Message: " + e.getMessage());
	            	attachmentError(attachmentId);
	            }

	        }else{
				// When no type branch matched, attachmentId is still 0 and that value is passed
				// on.
				logger.info("Can't find PDFTK output..." + output.getAbsolutePath());
                attachmentError(attachmentId);
	        }
	    }
	    
	    /**
	     * Update Database with attachment status
	     * 
	     * @param module_id
	     * @param attachment_id
	     * @param status
	     */
	    public void updateDatabase(int module_id, int attachment_id, String status) {
	        // Generate the appropriate MySQL query to update the status of the module/attachment
	    	String query = "";
	    	// Only the literal SUCCESS, in any case, records success; any other status string
	    	// records ERROR. LIMIT 1 with date_completed IS NULL closes a single open row, so a
	    	// second call for the same pair closes another open row if one exists, or changes
	    	// nothing.
	    	if (status.equalsIgnoreCase("SUCCESS")) {
		        query = "UPDATE pdf_worker_status SET date_completed = NOW(), status = \"SUCCESS\" WHERE module_id = " + module_id + " AND attachment_id = " + attachment_id + " and date_completed is NULL LIMIT 1";
		        logger.info("Attachment finished, updated record in database");
	    	} else {
		        query = "UPDATE pdf_worker_status SET date_completed = NOW(), status = \"ERROR\" WHERE module_id = " + module_id + " AND attachment_id = " + attachment_id + " AND date_completed is NULL LIMIT 1";
	    		logger.info("Error occured with attachment, updating record in database");
	    	}
	        // Unlike the attachmentError methods, which give up when disconnected, this reconnects
	        // before updating.
	        if(!this.dbm.isDbConnected()){
			    this.dbm.connectToDatabase();
			}
	        // The outcome is only logged; the method returns nothing, so callers cannot tell
	        // whether the row changed.
	        if (this.dbm.update(query)) {
	        	logger.info("Successfully updated database");
	        } else {
		        logger.info("Error updating database");
	        }
	    }
		
	    /**
	     * Process the message from SQS queue
	     * 
	     * @param message
	     * @throws JMSException
	     */
	    public void handleMessage(Message message) throws JMSException, JSONException {
	    	
	    	logger.info("Content: ");
	    	
	        try {
	
	        	// A missing key or a value of the wrong type makes JSONObject throw into the outer
	        	// catch, which calls attachmentError and processes no command.
	        	JSONObject msg = new JSONObject(message.body());
	            logger.info(message.body());
	            
	            // Commands and AttachmentId are split on comma plus space, while CvrFile and
	            // SrcFile are split on a bare comma, so the message must use exactly those
	            // separators.
	            String[] commands = msg.getString("PdftkCommands").split(", ");
	            logger.info("Message contains " + commands.length + " command(s):");
	            
	            xfdfContents = msg.getString("XfdfMetadata");
	            // An empty XfdfMetadata is accepted; its text is only read when a command has an
	            // .xfdf argument.
	            if(xfdfContents.length() > 0){
	                logger.info("Xfdf Contents received");
	            }
	            cvrFile = new ArrayList<String>();
	            cvrFile.addAll(Arrays.asList(msg.getString("CvrFile").split(",")));
	            
	            srcFile = new ArrayList<String>();
	            srcFile.addAll(Arrays.asList(msg.getString("SrcFile").split(",")));
	            
	            // ProjectId is read with get and String.valueOf, so either a number or a string
	            // works, e.g. 12 becomes "12".
	            projectId = String.valueOf(msg.get("ProjectId"));
	            
	            type = msg.getInt("Type");
	            
	            typeId = msg.getInt("TypeId");
	            
	            String attachmentId = msg.getString("AttachmentId");
	            
	            attachmentIds = new ArrayList<Integer>();
	            // An empty value or the text null leaves the list empty; otherwise each piece must
	            // parse as an int, e.g. "3, 8" gives [3, 8], and a bad piece throws into the outer
	            // catch.
	            if(!attachmentId.isEmpty() && !attachmentId.equals("null")) {
	                String[] attachmentString = msg.getString("AttachmentId").split(", ");
		            for (int i = 0; i < attachmentString.length; i++) {
		                attachmentIds.add(Integer.parseInt(attachmentString[i]));
		            }
	            }
	            
	            // Commands run in message order and each reads index 0 of srcFile and
	            // attachmentIds, which are advanced after the command, so each command sees the
	            // state the previous one left.
	            for (int i = 0; i < commands.length; i++) {
	                logger.info("Command: " + commands[i]);
	                        
	                try {
	                	processCommand(commands[i]);
	                	
	                	logger.info("PROCESSING " + i + " COMMAND");
	                	logger.info("ATTACHMENTIDS_SIZE: " + attachmentIds.size());
	                	logger.info("ATTACHMENTS: " + attachmentIds.toString());
	                	logger.info("SRCFILES_SIZE: " + srcFile.size());
	                	logger.info("SRCFILES: " + srcFile.toString());
	                	
	                } catch (Exception e) {
	                	
	                	logger.error("Exception handling message" + " - " + i);
	                	logger.error("\t" + e.getMessage());
	                	attachmentError();
	                
	                }
			
	                // only ever get rid of first index (not for fill_form commands)
	                if (!commands[i].contains(" fill_form ")) {
			        	if (!attachmentIds.isEmpty()) {
	                		attachmentIds.remove(0);
		        		}
			        	if (!srcFile.isEmpty()) {
		                	srcFile.remove(0);
	                	}
			        }
	                
	            }
	            
	        } catch (Exception e) {
	        	
	        	logger.error("Exception handling message" + e.getMessage());
	        	attachmentError();	
	        
	        }
	    }
	    
	    /**
	     * Pull file from S3 to the server
	     * 
	     * @param key
	     * @param file
	     * @return
	     */
	    public String getFileFromS3(String key, String file) {
	    
	        logger.info("S3 ObjectKey: " + key);
	        logger.info("S3 File: " + file);
	        
	        // Downloads the object from the active bucket into the temp directory under the given
	        // name and returns the local path. The name is appended directly, so callers pass one
	        // that starts with a slash, as processCommand does.
	        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
	        		.bucket(CoversheetConfiguration.ACTIVE_S3_BUCKET)
	                .key(key)
	                .build();

	        // The SDK's getObject throws, for example NoSuchKeyException for a missing key, rather
	        // than returning null, so such errors propagate to the caller.
	        ResponseInputStream<GetObjectResponse> objectInputStream = S3_SERVICE.getObject(getObjectRequest);	        
	        File tmpFile = null;
	        
	        if (objectInputStream != null && file != null) {
	            
	        	logger.info("Object found: " + key);
	        	
	            tmpFile = new File(CoversheetConfiguration.TMP_DIRECTORY.getAbsolutePath() + file);
	            System.out.println(tmpFile.getAbsolutePath());

	            try {
					
	            	logger.info("Saving " + tmpFile.getAbsolutePath());
	                // REPLACE_EXISTING lets a file with the same name left from an earlier job be
	                // overwritten.
	                Files.copy(objectInputStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				} catch (IOException e) {
					
	                // A failed copy is only logged, and the path is still returned to the caller.
	                logger.error("IOException: " + e.getMessage(), e);

				} finally {
					// Closing the response stream in finally releases its HTTP connection whether
					// or not the copy succeeded.
					if (objectInputStream != null) {
						try {

							objectInputStream.close();

						} catch (IOException e) {
							
                    		logger.error("IOException: " + e.getMessage(), e);

						}
					}
				}
	            
	        } else {
	           
	        	logger.info("ERROR: Object not found");
	        	attachmentError();
	        }
	        
	        return tmpFile.getAbsolutePath();
	    }
	    
	    /**
	     * When true, executeCommand raises an IOException instead of starting pdftk; its message
	     * contains "cannot run program", so it takes the same path as a real spawn failure,
	     * including the alert email.
	     */
	    private static Boolean test = false;
	    
	    /**
	     * Run commands on server to execute pdftk commands
	     * 
	     * @param command
	     * @param waitForResponse
	     */
	    public boolean executeCommand(String command, boolean waitForResponse) {
	        
	    	boolean commandSuccess = false;
	        
	    	// Arguments are split on single spaces and no shell runs them, so quotes are not
	    	// interpreted and a path with a space becomes two arguments; processCommand has
	    	// already stripped the quotes.
	    	List<String> cmd = Arrays.asList(command.split(" "));
	        ProcessBuilder pb = new ProcessBuilder(cmd);
	        // Runs in the temp directory with stderr merged into stdout, so one read captures all
	        // of pdftk's messages.
	        pb.directory(CoversheetConfiguration.TMP_DIRECTORY);
	        pb.redirectErrorStream(true);
	
	        logger.info("Linux command: " + command);
	
	        try {
	            Process shell;
	            if(test){
	                    throw new IOException("cannot run program - Test");
	            }
	            shell = pb.start();
	            // Success means the process started; with waitForResponse false the method returns
	            // true at once without checking the exit code.
	            commandSuccess = true;
	            if(waitForResponse) {
	                InputStream shellIn = shell.getInputStream();
	                InputStream errorStream = shell.getErrorStream();
	                // Error output is redirected into standard output, which is read to its end
	                // before waiting, so a full pipe cannot block the process.
	                String shellOutput = new String(shellIn.readAllBytes());
	                int returnCode = shell.waitFor();
	                // A nonzero exit code logs pdftk's combined output, marks the first pending
	                // attachment ERROR and returns false, so processCommand skips uploading.
	                if(returnCode != 0){
	                	commandSuccess = false;
	                    logger.error(shellOutput);
	                    logger.error("Error occurred when executing command, process return code: " + returnCode);
	                    attachmentError();
	                }
	                errorStream.close();
	                shellIn.close();    
	            }
	        } catch (IOException e) {
	        	// The message is checked for known spawn failures, which may send an alert email,
	        	// before the first pending attachment is marked ERROR.
	        	logger.error("Error occured while executing Linux command. Error Description: " + e.getMessage());
	        	isPdftkSpawnError(e);
	        	commandSuccess = false;
	        	attachmentError();
	        } catch (InterruptedException e) {
	        	logger.error("Error occured while executing Linux command. Error Description: " + e.getMessage());
	        	isPdftkSpawnError(e);
	        	commandSuccess = false;
	        	attachmentError();
	            // Restores the interrupt status so code further up can still see that the thread
	            // was interrupted.
	            Thread.currentThread().interrupt();
	        }
	        return commandSuccess;
	    }

	    /**
	     * Process the commands to Pdftk every time they need to be modified
	     * 
	     * @param command
	     */
	    
	    public boolean processCommand(String command){
	    	// this is either a cat command or a form fill command
	    	coupling = command.contains(" cat ");
	    	logger.info("Coupling: " + coupling);
	    	
	        // The command is rebuilt token by token: tokens starting with a quote or slash are
	        // treated as files and rewritten to local temp paths, and other tokens pass through
	        // with two exceptions handled in the else branch.
	        String[] commandChunks = command.split(" ");
	        String reconstructedCommand = "/usr/local/bin/pdftk";
	        
	        for (int i = 0; i < commandChunks.length; i++) {
	            // Example: pdftk '/d/projects/5/rfi/7/a.pdf' cat output
	            // '/d/projects/5/rfi/7/out.pdf' becomes /usr/local/bin/pdftk <tmp>/a.pdf cat
	            // output <tmp>/out.pdf, with the first file downloaded from key
	            // projects/5/rfi/7/a.pdf and the second left for pdftk to write.
	            if(commandChunks[i].startsWith("'") || commandChunks[i].startsWith("/")){
	                String fileName = commandChunks[i].replaceAll("'", "");
	                int s3Index = fileName.indexOf("projects");
	                // A path containing projects is an S3 key; outputKey and outputFile record it,
	                // and the last file token handled decides the outputFile that uploadFile looks
	                // for.
	                if(s3Index >= 0){
	                		outputKey = fileName.substring(s3Index);
							outputFile = outputKey.substring(outputKey.lastIndexOf("/"));
							// A token right after output is where pdftk writes, so it is only
							// mapped into the temp directory; any other key is downloaded first.
							if(!reconstructedCommand.endsWith("output")){
								reconstructedCommand = String.join(" ", reconstructedCommand, getFileFromS3(outputKey, outputFile));
							}else{
								reconstructedCommand = String.join(" ", reconstructedCommand, CoversheetConfiguration.TMP_DIRECTORY.getAbsolutePath() + outputFile);
							}
	                } else if(fileName.endsWith(".xfdf")){
	                	String xfdfPath = createXfdfFile(fileName.substring(fileName.lastIndexOf("/")));
	                	if(xfdfPath == null){
	                		return false;
	                	}
	                	reconstructedCommand = String.join(" ", reconstructedCommand, xfdfPath);
	                } else if(fileName.endsWith(".out") || fileName.endsWith(".pdf")){
	                	outputFile = fileName.substring(fileName.lastIndexOf("/"));
						reconstructedCommand = String.join(" ", reconstructedCommand, CoversheetConfiguration.TMP_DIRECTORY.getAbsolutePath() + outputFile);
	                } else if(fileName.endsWith(".cvr")){
	                	String curCvrFile = cvrFile.get(0);
	                	if(type == CoversheetConfiguration.TYPE_SUBMITTAL){
		                	String cvrFilePath = "/tmp/pdftk/submittal-" + typeId + ".pdf";
							logger.info("Using .cvr file - " + cvrFilePath);
		                	reconstructedCommand = String.join(" ", reconstructedCommand, cvrFilePath);
	                	} else if(type == CoversheetConfiguration.TYPE_RFI){
							outputKey = curCvrFile.substring(curCvrFile.indexOf("projects"));
							outputFile = outputKey.substring(outputKey.lastIndexOf("/"));
							reconstructedCommand = String.join(" ", reconstructedCommand, getFileFromS3(outputKey, outputFile));
	                	} else{
     						logger.error("Error getting .cvr file - " + curCvrFile);
     						attachmentError();
     						return false;
	                	}
	                } else if(fileName.endsWith(".src")){
	                	String curSrcFile = srcFile.get(0); 
	                	if(type == CoversheetConfiguration.TYPE_SUBMITTAL){
							outputFile = curSrcFile.substring(curSrcFile.lastIndexOf("/"));
							outputKey = "projects/" + projectId + "/submittal/" + String.valueOf(attachmentIds.get(0)) + outputFile;
							reconstructedCommand = String.join(" ", reconstructedCommand, getFileFromS3(outputKey, outputFile));
	                	} else if(type == CoversheetConfiguration.TYPE_RFI){
							outputKey = curSrcFile.substring(curSrcFile.indexOf("projects"));
							outputFile = outputKey.substring(outputKey.lastIndexOf("/"));
							reconstructedCommand = String.join(" ", reconstructedCommand, getFileFromS3(outputKey, outputFile));
	                	} else{
     						logger.error("Error getting .src file - " + curSrcFile);
     						attachmentError();
     						return false;
	                	}
	                }
	            }else{
	                if(i > 0 && !commandChunks[i].equals("2>&1")){
	                    reconstructedCommand = String.join(" ", reconstructedCommand, commandChunks[i]);
	                }
	                
	            }
	        }
	        logger.info("Reconstructed command: " + reconstructedCommand+"\n\n");
	        
	        // if execution successful, upload file and return true
	        if(executeCommand(reconstructedCommand, true)) {
	        	uploadFile();
	        	return true;
	        }
	        return false;
	    }

	    /**
	     * Create .xfdf file and populate it with the contents from the queue message
	     * 
	     * @param fileName
	     * @return
	     */
	    public String createXfdfFile(String fileName){
	    	logger.info("Creating .xfdf file...");
	    	FileOutputStream output = null;
	    	File xfdfFile = null;
	    	String outputPath = null;
	        // An empty name returns null, which makes processCommand abandon the command; the name
	        // is appended to the temp directory as given, so it starts with a slash.
	        if(!fileName.isEmpty()){
	        	try {
	        		
	        		xfdfFile = new File(CoversheetConfiguration.TMP_DIRECTORY.getAbsolutePath() + fileName);
	        		output = new FileOutputStream(xfdfFile);
	        		
	        		if (!xfdfFile.exists()) {
	        		xfdfFile.createNewFile();
	        		}
	        		
	        		// outputPath is set before writing, so null comes back only for an empty name
	        		// or when the stream cannot be opened; a failed write still returns the path
	        		// after marking ERROR.
	        		outputPath = xfdfFile.getAbsolutePath();
	        		
	        		// Flush content of the xfdf into the file
	        		output.write(xfdfContents.getBytes());
	        		output.flush();
	        		 
	        	} catch (FileNotFoundException e) {
	        		logger.error("FileNotFoundException: " + e.getMessage(), e);
	        		attachmentError();
	        	} catch (IOException e) {
	        		logger.error("IOException: " + e.getMessage(), e);
	        		attachmentError();
	        	} finally {
	        		try {
	        			if (output != null) {
	        				output.close();
	        			}
	        		} catch (IOException e) {
	        			logger.error("IOException: " + e.getMessage(), e);
	        			attachmentError();
	        		}
	        	}
	        }
	        
	    	return outputPath;
	    }
	    

	    /**
	     * Set the xfdf content
	     * 
	     * @param s
	     */
	    public void setXfdf(String s){ xfdfContents = s; }
	    

	    /**
	     * Marks the first pending attachment as failed in the database
	     */
	    public boolean attachmentError() {
	    	// Does not reconnect: when the database is down it only logs and returns false.
	    	if(!this.dbm.isDbConnected()){
			    logger.error("Attachment Error but cannot connect to database");
			    return false;
		    } else if(attachmentIds == null || attachmentIds.size() == 0) {
	    		logger.error("Attachment Error, there are no attachments");
	    		return false;
	    	}
	    	// The loop returns on its first pass, so with attachmentIds [3, 8] only 3 is marked
	    	// ERROR, using the current type as module_id.
	    	for (Integer attachmentId : attachmentIds) {
	    		updateDatabase(type, attachmentId, "ERROR");
	    		return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Marks the given attachment as failed in the database
	     * 
	     * @param attachmentId
	     */
	    public boolean attachmentError(Integer attachmentId) {
	    	// Unlike the no-argument form, this marks exactly the id passed, such as uploadFile's
	    	// first or last id, or 0 when no type branch ran.
	    	if(!this.dbm.isDbConnected()){
			    logger.error("Attachment Error but cannot connect to database");
			    return false;
			} else if(attachmentId == null) {
	    		logger.error("Attachment Error, attachment Id is null");
	    		return false;
	    	}
    		updateDatabase(type, attachmentId, "ERROR");
	    	return true;
	    }

	    private boolean isPdftkSpawnError(Throwable t) {
	        logger.info("Checking Spawn");
	        if (t == null) return false;
	        if (t.getMessage() == null) return false;
	        // Matching is case-insensitive and by substring: any message mentioning pdftk, cannot
	        // run program or failed to exec spawn helper counts.
	        String m = t.getMessage().toLowerCase();
	        logger.info("Checking Spawn 1 " + m);
	        Boolean isSpawnError = m.contains("cannot run program") || m.contains("pdftk") || m.contains("failed to exec spawn helper");
	        logger.info("Checking Spawn res : " + isSpawnError);
	
	        if (isSpawnError) {
	            String subject = "PDF Worker Alert: pdftk spawn failure";
	            // An alert email with the lowercased message is sent once for every matching
	            // failure.
	            EmailUtils.sendEmail(subject, m);
	            logger.info("Checking Spawn - sent ");
	        }
	        return isSpawnError;
	    }
}
