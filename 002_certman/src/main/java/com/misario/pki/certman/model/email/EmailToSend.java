/*
 * A queued e-mail with its address, text and send state. Code writes the send state through
 * setters and reads it back through getters; id and timeEntered can be stored but have no getter
 * here.
 */
package com.misario.pki.certman.model.email;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A queued e-mail. logEntry is written to the log once it has been sent.
 */
@Document(collection = DbCollections.EMAIL_QUEUE)
public class EmailToSend {
    @Id
    private String id;
    private String to;
    private String subject;
    private String message;
    private String logEntry;
    private Date timeEntered;
    /**
     * A primitive, so a new entry starts as not failed.
     */
    private boolean failedToSend;
    /**
     * A primitive millisecond count that stays 0 until a send time is recorded.
     */
    private long timeLastSendTimeMs;

    public String getTo() {return to;}
    public String getSubject() {return subject;}
    public String getMessage() {return message;}
    public String getLogEntry() {return logEntry;}
    public boolean getFailedToSend() {return failedToSend;}
    public long getTimeLastSendTimeMs() {return timeLastSendTimeMs;}

    public void setTo(String to) {this.to = to;}
    public void setSubject(String subject) {this.subject = subject;}
    public void setMessage(String message) {this.message = message;}
    public void setLogEntry(String logEntry) {this.logEntry = logEntry;}
    public void setTimeEntered(Date timeEntered) {this.timeEntered = timeEntered;}
    public void setFailedToSend(boolean failedToSend) {this.failedToSend = failedToSend;}
    public void setTimeLastSendTimeMs(long timeLastSendTimeMs) {this.timeLastSendTimeMs = timeLastSendTimeMs;}
}
