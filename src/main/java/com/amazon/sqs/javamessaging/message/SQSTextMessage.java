package com.amazon.sqs.javamessaging.message;

import com.amazon.sqs.javamessaging.acknowledge.Acknowledger;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

import software.amazon.awssdk.services.sqs.model.Message;

/**
 * An TextMessage used to send a message containing a String.
 */
public class SQSTextMessage extends SQSMessage implements TextMessage {

    /**
     * The String content of this message.
     */
    private String text;

    /**
     * Wraps a received SQS message; the SQS body becomes the text unchanged, so getText returns
     * exactly what was delivered.
     */
    public SQSTextMessage(Acknowledger acknowledger, String queueUrl, Message sqsMessage) throws JMSException {

        super(acknowledger, queueUrl, sqsMessage);
        this.text = sqsMessage.body();
    }

    /**
     * Creates an empty message that can be written to.
     */
    public SQSTextMessage() throws JMSException {

    }

    /**
     * Creates a message containing the given String.
     */
    public SQSTextMessage(String text) throws JMSException {

        // Assigned directly, without checkBodyWritePermissions.
        this.text = text;
    }

    /**
     * Sets the string containing the message's data.
     *
     * @param string The String containing the message's data
     */
    @Override
    public void setText(String string) throws JMSException {

        // The check comes before the assignment, so a read-only body stays unchanged when it
        // throws.
        checkBodyWritePermissions();
        this.text = string;
    }

    /**
     * Gets the string containing the message's data.
     * <P>
     * If the message body was null when the message was received, this method returns
     * null.
     *
     * @return The String containing the message's data
     */
    @Override
    public String getText() throws JMSException {

        return this.text;
    }

    /**
     * Clears out the message body. Clearing a message's body does not clear its
     * header values or property entries.
     * <P>
     * If this message body was read-only, calling this method leaves the message
     * body is in the same state as an empty body in a newly created message.
     */
    @Override
    public void clearBody() throws JMSException {

        this.text = null;
        // Writing is re-enabled so setText works again after a read-only body is cleared.
        setBodyWritePermissions(true);
    }
}
