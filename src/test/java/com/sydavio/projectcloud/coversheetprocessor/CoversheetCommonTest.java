/*
 * Exercises CoversheetCommon against live S3 and SQS, the local shell and a status store: fetching
 * an object to a local file, running commands with or without waiting, creating queues
 * idempotently, writing XFDF to a file, and handling one queue message end to end. JUnit builds a
 * fresh instance through init before every test, so XFDF content set in one test is gone in the
 * next. Static configuration and status rows are not reset between tests. Each test checks only an
 * outcome, such as a return value, an exception type, mailbox text, queue contents or a status
 * string.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.sydavio.projectcloud.databasemanager.StatusRows;
import org.json.JSONObject;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;

/**
 * These tests call CoversheetCommon directly. The S3 cases need credentials and the object at
 * TEST_KEY_NAME, and the "ls" cases need ls on the path.
 */
public class CoversheetCommonTest {
    private final String TEST_OUTPUT_FILE_NAME = "/004f792429412a82e2c5e63cfdd7f934.pdf";
    /**
     * The project segment, 101, matches the ProjectId sent in the handleMessage test.
     */
    private final String TEST_KEY_NAME = "projects/101/coversheettemplates/004f792429412a82e2c5e63cfdd7f934.pdf";
    private CoversheetCommon coversheetCommonTester;

    @BeforeEach
    public void init() {
        // If construction fails, the stack trace is printed and the test fails.
        try {
            // Reassigned before every test, so a failed construction stops that test before any
            // call on a null field.
            coversheetCommonTester = new CoversheetCommon();
        } catch (Exception e) {
            e.printStackTrace();
            Assertions.fail("CoversheetCommon could not be constructed", e);
        }
    }

    @Test
    public void getFileFromS3_filePathShouldBeReturned() {
        // Only a non-null result is checked; the file's contents and location are not.
        Assertions.assertNotNull(coversheetCommonTester.getFileFromS3(TEST_KEY_NAME, TEST_OUTPUT_FILE_NAME),
                "Bucket key and file name should exist");
    }

    @Test
    public void getFileFromS3_nullOutputFileName() {
        // A null output name must throw NullPointerException, unlike a null key, which fails
        // inside the SDK as SdkClientException.
        Assertions.assertThrows(NullPointerException.class,
                () -> coversheetCommonTester.getFileFromS3(TEST_KEY_NAME, null));
    }

    /**
     * A missing key must surface as S3Exception rather than a null return.
     */
    @Test
    public void getFileFromS3_invalidKeyOnS3() {
        Assertions.assertThrows(S3Exception.class,
                () -> coversheetCommonTester.getFileFromS3("KEY_THAT_WONT_EXIST", TEST_OUTPUT_FILE_NAME));
    }

    /**
     * Both null gives the SDK's SdkClientException for the null key, not the NullPointerException
     * of a null file name, so the key is checked first.
     */
    @Test
    public void getFileFromS3_nullKeyNullFile() {
        Assertions.assertThrows(SdkClientException.class,
                () -> coversheetCommonTester.getFileFromS3(null, null));
    }

    @Test
    public void getFileFromS3_nullKey() {
        Assertions.assertThrows(SdkClientException.class,
                () -> coversheetCommonTester.getFileFromS3(null, TEST_OUTPUT_FILE_NAME));
    }

    @Test
    public void executeCommand_nullCommandWithWaiting() {
        // Both wait modes must throw on a null command rather than return false.
        Assertions.assertThrows(NullPointerException.class,
                () -> coversheetCommonTester.executeCommand(null, true));
    }

    @Test
    public void executeCommand_nullCommandWithoutWaiting() {
        Assertions.assertThrows(NullPointerException.class,
                () -> coversheetCommonTester.executeCommand(null, false));
    }

    @Test
    public void executeCommand_validCommandWithWaiting() {
        // true is expected whether or not the call waits for the process to finish.
        Assertions.assertTrue(coversheetCommonTester.executeCommand("ls", true),
                "Command should be valid and should run");
    }

    @Test
    public void executeCommand_validCommandWithoutWaiting() {
        Assertions.assertTrue(coversheetCommonTester.executeCommand("ls", false),
                "Command should be valid and should run");
    }

    /**
     * There is no assertion; this only requires that an unknown command does not throw.
     */
    @Test
    public void executeCommand_invalidCommandWithWaiting() {
        coversheetCommonTester.executeCommand("abcdefg", true);
    }

    @Test
    public void executeCommand_invalidCommandWithoutWaiting() {
        // As in the waiting case, the result is ignored, so either true or false passes.
        coversheetCommonTester.executeCommand("abcdefg", false);
    }

    /**
     * The alert stand-in appends to this mailbox.
     */
    @Test
    public void executeCommand_spawnFailureSendsAlert() throws Exception {
        Path mailbox = Path.of("/tmp/coversheet-alerts.mbox");
        // Only text appended after this offset is searched, so alerts left by earlier runs cannot
        // satisfy the check; with 500 characters already present, substring(500) holds just this
        // run's text. A missing mailbox counts as length zero.
        int before = Files.exists(mailbox) ? Files.readString(mailbox).length() : 0;
        // The path names no executable, so the process cannot start and the call must return
        // false, not throw.
        Assertions.assertFalse(coversheetCommonTester.executeCommand("/usr/local/bin/no-such-pdftk", true));
        // If no alert has ever created the mailbox, readString throws and the test fails.
        Assertions.assertTrue(Files.readString(mailbox).substring(before)
                .contains("Subject: PDF Worker Alert: pdftk spawn failure"));
    }

    @Test
    public void ensureQueueExists_createsMissingQueueAndKeepsExisting() {
        // Uses real SQS in us-east-1 with credentials from the named local profile.
        SqsClient sqs = SqsClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(ProfileCredentialsProvider.create("staging-queue-user")).build();
        // The nanoTime suffix gives a new name each run, so the queue is absent at first, as the
        // next assertion confirms.
        String name = "ensure-" + System.nanoTime();
        Assertions.assertThrows(QueueDoesNotExistException.class, () -> sqs.getQueueUrl(b -> b.queueName(name)));
        // The first call must create the missing queue, or the getQueueUrl lookup that follows
        // throws.
        CoversheetCommon.ensureQueueExists(sqs, name);
        String url = sqs.getQueueUrl(b -> b.queueName(name)).queueUrl();

        // A message sent before the second call shows whether that call deletes or replaces the
        // existing queue.
        sqs.sendMessage(b -> b.queueUrl(url).messageBody("kept"));
        CoversheetCommon.ensureQueueExists(sqs, name);
        // receiveMessage returns at most one message by default, and an empty result makes get(0)
        // throw, so reading back "kept" shows the queue and its contents survived.
        Assertions.assertEquals("kept", sqs.receiveMessage(b -> b.queueUrl(url)).messages().get(0).body());
        // Removes the queue so runs leave none behind; it is skipped if an earlier assertion
        // fails.
        sqs.deleteQueue(b -> b.queueUrl(url));
    }

    @Test
    public void createXfdfFile_nullPointerShouldBeThrown() {
        Assertions.assertThrows(NullPointerException.class,
                () -> coversheetCommonTester.createXfdfFile(null));
    }

    /**
     * An empty name returns null, while a null name throws.
     */
    @Test
    public void createXfdfFile_emptyFileNameShouldReturnNull() {
        Assertions.assertNull(coversheetCommonTester.createXfdfFile(""), "Should return null if file name is empty");
    }

    @Test
    public void createXfdfFile_validFileNameShouldReturnFilePath() {
        // The instance needs XFDF content before the file is created.
        coversheetCommonTester.setXfdf("TESTING");
        // Only a non-null path is checked, not what was written.
        Assertions.assertNotNull(coversheetCommonTester.createXfdfFile("/TEST.xfdf"), "Should return a file path");
    }

    /**
     * The output is made, but S3 refuses it: here the bucket does not exist.
     */
    @Test
    public void handleMessage_refusedUploadMarksError() throws Exception {
        int attachment = 9501;
        // Seeds a pending row for this attachment so that its final status can be read back.
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, attachment);
        // REPLACE_EXISTING lets a rerun overwrite the copy from an earlier run instead of failing.
        Files.copy(Path.of("src/test/resources/template.pdf"), CoversheetConfiguration.TMP_DIRECTORY.toPath()
                .resolve("refused-template.pdf"), StandardCopyOption.REPLACE_EXISTING);
        // The field is static, so this bucket stays in effect for any later test in the same JVM.
        CoversheetConfiguration.ACTIVE_S3_BUCKET = "projectcloud-missing";
        // AttachmentId is sent as a string, while ProjectId, Type and TypeId are numbers, and
        // CvrFile and SrcFile are empty.
        coversheetCommonTester.handleMessage(Message.builder().body(new JSONObject()
                .put("PdftkCommands", "pdftk /tmp/pdftk/refused-template.pdf fill_form /tmp/refused.xfdf output /tmp/pdftk/refused.pdf")
                .put("XfdfMetadata", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields/></xfdf>")
                .put("CvrFile", "").put("SrcFile", "").put("ProjectId", 101).put("Type", 1).put("TypeId", 12)
                .put("AttachmentId", String.valueOf(attachment)).toString()).build());
        // Compared as an exact string, so any other status text fails.
        Assertions.assertEquals("ERROR done", StatusRows.status(attachment));
    }
}
