/*
 * Log search filters that the code only reads. Each list matches any of its values, and no setters
 * exist.
 */
package com.misario.pki.certman.model.logs;

import java.util.Date;
import java.util.List;

/**
 * Log search filters; a null or empty value leaves its filter out, and the time range applies
 * only with both ends.
 */
public class LogSearch {
    private List<Integer> logLevels;
    private List<String> usernames;
    private List<String> sources;
    private Date from;
    /**
     * Ignored unless from is also set, and from is ignored without to.
     */
    private Date to;
    private String messageContains;

    public List<Integer> getLogLevels() {return logLevels;}
    public List<String> getUsernames() {return usernames;}
    public List<String> getSources() {return sources;}
    public Date getFrom() {return from;}
    public Date getTo() {return to;}
    public String getMessageContains() {return messageContains;}
}
