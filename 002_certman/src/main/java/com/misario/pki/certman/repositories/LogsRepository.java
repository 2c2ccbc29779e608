/*
 * Reads LogEntry documents from MongoDB newest first or within a timestamp window, optionally
 * narrowed to given usernames and sources. The JSON @Query methods bind arguments by position,
 * with ?0 and ?1 as the window bounds, both inclusive, and take a Sort argument that sets the
 * result order.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.logs.LogEntry;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface LogsRepository extends MongoRepository<LogEntry, String> {

    List<LogEntry> findAllByOrderByTimestampDesc();

    /**
     * Spring Data caps this at the 1000 most recent entries, unlike findAllByOrderByTimestampDesc,
     * which loads every entry.
     */
    List<LogEntry> findFirst1000ByOrderByTimestampDesc();

    @Query("{'timestamp' : {$gte: ?0, $lte: ?1}}")
    List<LogEntry> findBetween(Date from, Date to, Sort sort);

    @Query("{'timestamp' : {$gte: ?0, $lte: ?1}}")
    List<LogEntry> findFirst1000ByBetween(Date from, Date to, Sort sort);

    /**
     * Both lists must be non-empty, because $in over an empty list matches nothing and the whole
     * query then returns no entries.
     */
    @Query("{ 'timestamp' : {$gte: ?0, $lte: ?1}, 'username' : {$in: ?2}, 'source' : {$in: ?3} }")
    List<LogEntry> findBetweenForSourceAndUsername(Date from, Date to, List<String> usernames, List<String> sources, Sort sort);

    @Query("{ 'timestamp' : {$gte: ?0, $lte: ?1}, 'source' : {$in: ?2} }")
    List<LogEntry> findBetweenForSource(Date from, Date to, List<String> sources, Sort sort);

    @Query("{ 'timestamp' : {$gte: ?0, $lte: ?1}, 'username' : {$in: ?2} }")
    List<LogEntry> findBetweenForUsername(Date from, Date to, List<String> usernames, Sort sort);

    @Query("select * from ")
    List<LogEntry> search();
}
