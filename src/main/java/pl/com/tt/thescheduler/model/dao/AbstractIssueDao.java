package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;

/**
 * Represents a simple DAO interface for managing AbstractEntity objects by its IDs
 *
 * @param <T> IssueEntity type
 * @param <E> IssueScheduledIssue type
 */
@Transactional
public interface AbstractIssueDao<T extends IssuesInterface, E extends AbstractScheduledIssue>
{
    /**
     * Clones IssueEntity into database with all fields it has
     *
     * @param source IssueEntity object of the main (source) IssueEntity
     * @return IssueEntity object of the cloned IssueEntity
     */
    T clone(E source, Integer scheduledJobId);

    /**
     * Creates IssueEntity in database with all fields it has
     *
     * @return IssueEntity object of the created IssueEntity
     */
    T create(E scheduledIssue, Integer scheduledJob);

    /**
     * Updates IssueEntity in the database with all its fields
     *
     * @param scheduledIssue IssueEntity object of the IssueEntity that will be updated in the database
     * @return IssueEntity object of the updated IssueEntity in the database
     */
    T update(E scheduledIssue);

    /**
     * Reads IssueEntity by its ID
     *
     * @param id ID for IssueEntity object
     * @return IssueEntity object found by its ID
     */
    T read(Integer id);

    /**
     * Reads IssueEntity by its ScheduledJobEntity ID
     *
     * @param scheduledJobId ID for ScheduledJobEntity object
     * @return IssueEntity object found by its ScheduledJobEntity ID
     */
    T readForScheduledJob(Integer scheduledJobId);

    /**
     * Reads all IssueEntities
     *
     * @return a List of all entities
     */
    List<T> readAll();

    /**
     * Delete The Scheduled IssueEntity by its ID
     *
     * @param id of IssueEntity object
     */
    void delete(Integer id);

    /**
     * Delete the scheduled IssueEntity
     *
     * @param scheduledIssue IssueScheduledIssue object of the issue to delete
     */
    void delete(E scheduledIssue);

    /**
     * deletes all AbstractEntities from database
     */
    void deleteAll();
}
