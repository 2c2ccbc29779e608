/*
 * One stored log line. The two-argument constructor fills in the time, the user and the source,
 * and no setters exist, so an entry does not change after it is built.
 */
package com.misario.pki.certman.model.logs;

import com.misario.pki.certman.model.DbCollections;
import com.misario.pki.certman.utils.UserUtils;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One log line. logLevel is a KLogger level (1 fatal to 5 debug), the name the log search
 * queries; source tells the writers of the shared collection apart.
 */
@Document(collection = DbCollections.LOGS)
public class LogEntry {
    /**
     * Written into every entry that this server creates, so its own lines can be picked out of the
     * shared collection.
     */
    public static final String SOURCE = "certman";

    @Id
    private String id;
    private Date timestamp;
    private String username;
    private String source;
    private String message;
    private int logLevel;

    /**
     * Leaves every field null or 0, so entries built with it carry no time, source or level.
     */
    public LogEntry() {
    }

    /**
     * Stamped now, with this server as source and the signed-in user, if any.
     */
    public LogEntry(String message, int level) {
        this.timestamp = new Date();
        // The signed-in user at the moment of construction, so an entry made outside a user's
        // request records whatever UserUtils reports then.
        this.username = UserUtils.GetLoggedInUsername();
        this.source = SOURCE;
        this.message = message;
        // Taken as given; nothing here keeps it within 1 to 5.
        this.logLevel = level;
    }

    public String getId() {return id;}
    public Date getTimestamp() {return timestamp;}
    public String getUsername() {return username;}
    public String getSource() {return source;}
    public String getMessage() {return message;}
    public int getLogLevel() {return logLevel;}
}
