/*
 * Serves the admin log API over MongoDB: listing, time-window and filtered searches, distinct
 * sources, lookup by id and insertion. Fixed-shape reads and the insert go through the Spring Data
 * repository. Queries built at request time and the distinct lookup use MongoTemplate directly.
 * Both built queries sort by timestamp descending and then cap the result at the configured
 * maximum, so callers get the newest matching entries.
 */
package com.misario.pki.certman.controller;

import com.google.api.client.util.Lists;
import com.misario.pki.certman.model.logs.LogEntry;
import com.misario.pki.certman.model.logs.LogSearch;
import com.misario.pki.certman.repositories.LogsRepository;
import com.misario.pki.certman.utils.KLogger;
import com.mongodb.client.DistinctIterable;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * API for getting log information
 */
@RestController
@RequestMapping("/admin/logs")
public class LogsController
{
    @Autowired
    LogsRepository logsRepo;

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Read from the logs.maxtoreturn property; it caps the time-window and search results but is
     * not applied to the repository listing.
     */
    @Value("${logs.maxtoreturn}")
    int maxLogsToReturn;

    /**
     * Get all log entries - capped to the last 1000
     *
     * @return a List of LogEntry
     */
    @Operation(summary = "Return all log entries - capped to the last 1000", hidden = false)
    @GetMapping("")
    public List<LogEntry> getAllLogs()
    {
        return logsRepo.findAllByOrderByTimestampDesc();
    }

    /**
     * Get all log entries in last N minutes
     *
     * @param mins
     *      the minutes
     *
     * @return a List of LogEntry
     */
    @Operation(summary = "Return log entries from the last number of minutes provided", hidden = false)
    @GetMapping("/lastmins/{mins}")
    public List<LogEntry> findLastN(@PathVariable("mins") int mins)
    {
        Date now = new Date();
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(now);
        // Subtracts the window from now; with mins 15 at 10:30 the window starts at 10:15. A
        // negative mins puts the start after now, so nothing can match.
        fromCal.add(Calendar.MINUTE, mins *-1);
        Date fromDate = fromCal.getTime();

        Query q = new Query();
        // The upper bound is attached through andOperator, so both bounds on timestamp live in one
        // criteria, giving an inclusive range from fromDate to now.
        q.addCriteria(Criteria.where("timestamp").gte(fromDate).andOperator(Criteria.where("timestamp").lte(now)));
        q.with(Sort.by(Sort.Direction.DESC, "timestamp"));
        // The limit is applied after the descending sort, so it keeps the newest entries and drops
        // the older ones.
        q.limit(maxLogsToReturn);
        return mongoTemplate.find(q, LogEntry.class);
    }

    /**
     * Search for logs using the provided LogSearch
     *
     * @param searchItems
     *      The LogSearch definition
     *
     * @return a List of LogEntry
     */
    @Operation(summary = "Search for log entries", hidden = false)
    @PostMapping("/search")
    public List<LogEntry> search(@RequestBody LogSearch searchItems)
    {
        try
        {
            Query q = new Query();
            // Each filter is added only when supplied and non-empty, and each targets a different
            // field. The supplied filters therefore combine as an AND, and omitted ones match
            // everything.
            if (searchItems.getLogLevels() != null && searchItems.getLogLevels().size() > 0)
            {
                q.addCriteria(Criteria.where("logLevel").in(searchItems.getLogLevels()));
            }
            if (searchItems.getUsernames() != null && searchItems.getUsernames().size() > 0)
            {
                q.addCriteria(Criteria.where("username").in(searchItems.getUsernames()));
            }
            if (searchItems.getSources() != null && searchItems.getSources().size() > 0)
            {
                q.addCriteria(Criteria.where("source").in(searchItems.getSources()));
            }
            // The date range applies only when both ends are given; a lone from or to is ignored.
            if (searchItems.getFrom() != null && searchItems.getTo() != null)
            {
                q.addCriteria(Criteria.where("timestamp").gte(searchItems.getFrom()).andOperator(Criteria.where("timestamp").lte(searchItems.getTo())));
            }
            if (searchItems.getMessageContains() != null && searchItems.getMessageContains().length() > 0)
            {
                // The text is used as a regular expression, so characters such as dot or star act
                // as pattern syntax. An invalid pattern makes the query fail and lands in the
                // catch below.
                q.addCriteria(Criteria.where("message").regex(searchItems.getMessageContains()));
            }
            q.with(Sort.by(Sort.Direction.DESC, "timestamp"));
            q.limit(maxLogsToReturn);
            return mongoTemplate.find(q, LogEntry.class);
        }
        catch(Exception e)
        {
            // Any failure, whether from the database or from bad search input, is logged with its
            // detail, while the caller only sees a generic 422.
            KLogger.Write("There was an error searching the logs. This may be because the database is unavailable or not responding in time or the supplied search details were not valid. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error searching the logs. This may be because the database is unavailable or not responding in time, if so, try again. Also check the entered data was valid and correct for this search");
        }
    }

    /**
     * Get all unique log sources
     *
     * @return a List of Strings which are the sources
     */
    @Operation(summary = "Return all unique log sources", hidden = false)
    @GetMapping("/sources")
    public List<String> getSources()
    {
        // Reads distinct source values straight from the collection named logs, without mapping
        // them to LogEntry.
        DistinctIterable<String> logs = mongoTemplate.getCollection("logs").distinct("source", String.class);
        return Lists.newArrayList(logs);
    }

    /**
     * Get a log based on the ID
     *
     * @param id
     *      the log entry id
     *
     * @return the LogEntry
     */
    @Operation(summary = "Get a log entry given its ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<LogEntry> getLogById(@PathVariable("id") String id)
    {
        // Returns an empty Optional when no entry has this id.
        return logsRepo.findById(id);
    }

    /**
     * Add a log entry
     *
     * @param log
     *      The LogEntry
     *
     * @return the created LogEntry
     */
    @Operation(summary = "Add a log entry", hidden = false)
    @PostMapping("")
    public LogEntry add(@RequestBody LogEntry log)
    {
        // Uses insert rather than save, so the database rejects an entry whose id already exists
        // instead of overwriting it.
        return logsRepo.insert(log);
    }
}
