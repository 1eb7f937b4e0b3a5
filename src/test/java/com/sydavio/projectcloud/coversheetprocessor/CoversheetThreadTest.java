/*
 * These tests run the real worker against the staging queue and bucket and the local database.
 * startWorker starts one worker thread for the whole class, uploads the shared template, and takes
 * the worker's own SQS client for sending. Each test marks its attachment pending through
 * StatusRows and sends a JSON job. It then waits in drained until the queue is empty and checks
 * the objects with the local pdftk and the status row. All keys and ids carry RUN, so repeated
 * runs do not read each other's objects.
 */
package com.sydavio.projectcloud.coversheetprocessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sydavio.projectcloud.databasemanager.StatusRows;
import org.json.JSONObject;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;

/**
 * The worker's jobs end to end: a message on the staging queue, the worker thread as
 * CoversheetProcessor.main starts it, and the results in S3, pdf_worker_status and the queue.
 */
public class CoversheetThreadTest {
    /**
     * Keeps only the last eight decimal digits of the clock, so the value fits in an int; it is
     * used as ProjectId, TypeId, key prefix and part of output names.
     */
    private static final int RUN = (int) (System.currentTimeMillis() % 100000000);
    /**
     * One field, ProjectName = Tower A; the tests prove a form was filled by finding "FieldValue:
     * Tower A" in pdftk's dump_data_fields output.
     */
    private static final String XFDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
            + "<field name=\"ProjectName\"><value>Tower A</value></field></fields></xfdf>";
    /**
     * fillForm names this key in every pdftk fill_form command, and startWorker uploads it before
     * any test runs.
     */
    private static final String TEMPLATE = "projects/" + RUN + "/coversheettemplates/template.pdf";
    private static S3Client s3;
    private static SqsClient sqs;
    private static String queueUrl;

    @BeforeAll
    public static void startWorker() throws Exception {
        // The "staging" argument selects the staging settings, and the static sqsClient is read
        // only after construction, so the tests send through the same client the worker polls
        // with.
        CoversheetThread worker = new CoversheetThread(new String[] {"staging"});
        worker.start();
        sqs = CoversheetThread.sqsClient;
        // The same queue name CoversheetConfigurationTest expects as the staging default.
        queueUrl = sqs.getQueueUrl(b -> b.queueName("all-staging-pdf-queue")).queueUrl();
        // A separate client for the test's own uploads and checks, under the staging-data-user
        // profile.
        s3 = S3Client.builder().region(Region.US_EAST_1)
                .credentialsProvider(ProfileCredentialsProvider.create("staging-data-user")).build();
        put(TEMPLATE, "template.pdf");
    }

    /**
     * Uploads a file from src/test/resources under the given key in the staging bucket.
     */
    private static void put(String key, String resource) throws Exception {
        s3.putObject(b -> b.bucket("projectcloud-staging").key(key),
                RequestBody.fromFile(new File("src/test/resources/" + resource)));
    }

    /**
     * Reads the whole object into memory; a missing key throws NoSuchKeyException, which
     * missingSourceMarksErrorAndWorkerGoesOn relies on.
     */
    private static byte[] get(String key) {
        return s3.getObjectAsBytes(b -> b.bucket("projectcloud-staging").key(key)).asByteArray();
    }

    /** The attachment id as the message carries it: a number, or "" for none. */
    private static void send(int type, String commands, String cvrFile, String srcFile, Object attachmentId) {
        // ProjectId and TypeId are both RUN, and the attachment id always goes out as a string, so
        // 9101 is sent as "9101".
        JSONObject body = new JSONObject().put("PdftkCommands", commands).put("XfdfMetadata", XFDF)
                .put("CvrFile", cvrFile).put("SrcFile", srcFile).put("ProjectId", RUN).put("Type", type)
                .put("TypeId", RUN).put("AttachmentId", String.valueOf(attachmentId));
        sqs.sendMessage(b -> b.queueUrl(queueUrl).messageBody(body.toString()));
    }

    /**
     * For output "submittal-123.pdf" the filled cover lands at /tmp/pdftk/submittal-123.pdf, and
     * the tests then expect it in S3 at projects/123/coversheet/submittal-123.pdf.
     */
    private static String fillForm(String output) {
        return "pdftk '" + TEMPLATE + "' fill_form '/tmp/cover.xfdf' output '/tmp/pdftk/" + output + "'";
    }

    /** Waits, at most a minute, until the worker has taken and deleted every message. */
    private static void drained() throws Exception {
        // 120 rounds of 500 ms give the one-minute limit.
        for (int i = 0; i < 120; i++) {
            Map<String, String> a = sqs.getQueueAttributes(b -> b.queueUrl(queueUrl).attributeNamesWithStrings(
                    QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES.toString(),
                    QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE.toString())).attributesAsStrings();
            // A message the worker has received but not yet deleted counts as not visible, so both
            // counts must be "0" before processing is over; the counts are approximate.
            if (a.values().stream().allMatch("0"::equals)) {
                return;
            }
            Thread.sleep(500);
        }
        Assertions.fail("The worker left a message in the queue");
    }

    /** What pdftk reports of a PDF with the given operation, such as dump_data. */
    private static String pdftk(byte[] pdf, String operation) throws Exception {
        // pdftk needs a file path, so the bytes go to a temp file first; only standard output is
        // read, and readAllBytes waits until pdftk closes it.
        Path file = Files.createTempFile("check", ".pdf");
        Files.write(file, pdf);
        Process p = new ProcessBuilder("/usr/local/bin/pdftk", file.toString(), operation).start();
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void submittalIsFilledCoupledUploadedAndMarked() throws Exception {
        // Each test uses its own attachment id, and DatabaseManagerTest uses 9401, so status rows
        // never clash.
        int attachment = 9101;
        String source = "projects/" + RUN + "/submittal/" + attachment + "/drawing.pdf";
        // The row must exist as PENDING first, so that the later status read shows what the worker
        // changed.
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, attachment);
        put(source, "source.pdf");
        // Two commands joined by ", ": the first fills the cover, the second joins cover.cvr and
        // drawing.src into coupled.out.
        send(CoversheetConfiguration.TYPE_SUBMITTAL, fillForm("submittal-" + RUN + ".pdf")
                + ", pdftk /tmp/pdftk/cover.cvr /tmp/pdftk/drawing.src cat output /tmp/pdftk/coupled.out",
                "cover.cvr", source, attachment);
        drained();

        // The results are stored in the folder of the source key.
        String folder = "projects/" + RUN + "/submittal/" + attachment + "/";
        Assertions.assertTrue(pdftk(get(folder + "cover_sheet.pdf"), "dump_data_fields").contains("FieldValue: Tower A"));
        Assertions.assertTrue(pdftk(get(folder + "original-cover_sheet.pdf"), "dump_data_fields").contains("FieldValue: Tower A"));
        // Both the processed and the original-prefixed drawing are stored without the .pdf
        // extension and must read as three-page PDFs.
        Assertions.assertTrue(pdftk(get(folder + "drawing"), "dump_data").contains("NumberOfPages: 3"));
        Assertions.assertTrue(pdftk(get(folder + "original-drawing"), "dump_data").contains("NumberOfPages: 3"));
        Assertions.assertTrue(get("projects/" + RUN + "/coversheet/submittal-" + RUN + ".pdf").length > 0);
        // "SUCCESS done" means status SUCCESS with date_completed set.
        Assertions.assertEquals("SUCCESS done", StatusRows.status(attachment));
    }

    @Test
    public void rfiTakesCoverAndSourceFromS3() throws Exception {
        int attachment = 9201;
        // Unlike the submittal case, CvrFile here is a full S3 key, the same key the fill_form
        // output maps to, and the test checks that a filled form is there.
        String cover = "projects/" + RUN + "/coversheet/rfi-" + RUN + ".pdf";
        String source = "projects/" + RUN + "/rfi/" + attachment + "/drawing.pdf";
        StatusRows.pending(CoversheetConfiguration.TYPE_RFI, attachment);
        put(source, "source.pdf");
        send(CoversheetConfiguration.TYPE_RFI, fillForm("rfi-" + RUN + ".pdf")
                + ", pdftk /tmp/pdftk/cover.cvr /tmp/pdftk/drawing.src cat output /tmp/pdftk/coupled.out",
                cover, source, attachment);
        drained();

        String folder = "projects/" + RUN + "/rfi/" + attachment + "/";
        Assertions.assertTrue(pdftk(get(cover), "dump_data_fields").contains("FieldValue: Tower A"));
        Assertions.assertTrue(pdftk(get(folder + "cover_sheet.pdf"), "dump_data_fields").contains("FieldValue: Tower A"));
        // Here only the presence of the original cover is checked, not its fields.
        Assertions.assertTrue(get(folder + "original-cover_sheet.pdf").length > 0);
        Assertions.assertTrue(pdftk(get(folder + "drawing"), "dump_data").contains("NumberOfPages: 3"));
        Assertions.assertTrue(pdftk(get(folder + "original-drawing"), "dump_data").contains("NumberOfPages: 3"));
        Assertions.assertEquals("SUCCESS done", StatusRows.status(attachment));
    }

    @Test
    public void missingSourceMarksErrorAndWorkerGoesOn() throws Exception {
        // The second message shows that the worker keeps taking jobs after one fails.
        int failing = 9301, next = 9302;
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, failing);
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, next);
        // This source key is never uploaded, so fetching it fails.
        send(CoversheetConfiguration.TYPE_SUBMITTAL,
                "pdftk /tmp/pdftk/cover.cvr /tmp/pdftk/missing.src cat output /tmp/pdftk/coupled.out",
                "cover.cvr", "projects/" + RUN + "/submittal/" + failing + "/missing.pdf", failing);
        // Empty CvrFile and SrcFile make a fill-only job.
        send(CoversheetConfiguration.TYPE_SUBMITTAL, fillForm("submittal-" + RUN + ".pdf"), "", "", next);
        drained();

        Assertions.assertEquals("ERROR done", StatusRows.status(failing));
        // No drawing is stored for the failed attachment.
        Assertions.assertThrows(NoSuchKeyException.class,
                () -> get("projects/" + RUN + "/submittal/" + failing + "/missing"));
        Assertions.assertEquals("SUCCESS done", StatusRows.status(next));
    }

    @Test
    public void messageWithoutAttachmentLeavesEarlierAttachmentAlone() throws Exception {
        int attachment = 9601;
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, attachment);
        send(CoversheetConfiguration.TYPE_SUBMITTAL, fillForm("submittal-" + RUN + ".pdf"), "", "", attachment);
        drained();
        Assertions.assertEquals("SUCCESS done", StatusRows.status(attachment));

        // The row is reset to PENDING, so any write by the next message would show.
        StatusRows.pending(CoversheetConfiguration.TYPE_SUBMITTAL, attachment);
        // The empty attachment id must leave the row PENDING rather than update attachment 9601.
        send(CoversheetConfiguration.TYPE_SUBMITTAL, fillForm("submittal-" + RUN + ".pdf"), "", "", "");
        drained();
        Assertions.assertEquals("PENDING", StatusRows.status(attachment));
    }

    /**
     * Three transient errors with an empty poll between each are not consecutive, so the worker
     * sends no alert. The worker polls through a test client until the pattern is used up.
     */
    @Test
    public void emptyPollsBetweenTransientErrorsSendNoAlert() throws Exception {
        // Only text appended after the recorded length is checked, so alerts from earlier runs do
        // not count.
        Path mailbox = Path.of("/tmp/coversheet-alerts.mbox");
        int before = Files.exists(mailbox) ? Files.readString(mailbox).length() : 0;
        SqsClient real = CoversheetThread.sqsClient;
        AtomicInteger polls = new AtomicInteger();
        // Only the calls overridden here are served; close does nothing, so the real client stays
        // open for the restore.
        CoversheetThread.sqsClient = new SqsClient() {
            public String serviceName() {
                return real.serviceName();
            }

            public void close() {
            }

            public ReceiveMessageResponse receiveMessage(ReceiveMessageRequest request) {
                // Polls 1, 3 and 5 throw and polls 2 and 4 return no messages, so each error is
                // followed by an empty poll; from poll 6 on the real queue is used.
                int poll = polls.incrementAndGet();
                if (poll > 5) {
                    return real.receiveMessage(request);
                }
                if (poll % 2 == 1) {
                    throw SdkClientException.create("transient error " + poll);
                }
                return ReceiveMessageResponse.builder().build();
            }

            public DeleteMessageResponse deleteMessage(DeleteMessageRequest request) {
                return real.deleteMessage(request);
            }
        };
        try {
            // Waits up to 160 × 500 ms, 80 seconds, for the worker to reach a sixth poll.
            for (int i = 0; i < 160 && polls.get() <= 5; i++) {
                Thread.sleep(500);
            }
        } finally {
            // The real client is put back even when the wait fails, so later tests see the real
            // queue.
            CoversheetThread.sqsClient = real;
        }
        Assertions.assertTrue(polls.get() > 5, "The worker went through the errors");
        String alerts = Files.exists(mailbox) ? Files.readString(mailbox).substring(before) : "";
        // The subject of the alert the worker would send.
        Assertions.assertFalse(alerts.contains("Unexpected error while processing PDF"));
    }
}
