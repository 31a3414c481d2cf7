package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.ao.AccessManagerEntity;

/**
 * Represents a DAO interface for AccessManagerEntity
 */
@Transactional
public interface AccessManagerDao
{
    /**
     * Creates the AccessManagerEntity
     *
     * @param lead if true - show panels, image link, and enable access manager for all users/groups, false - otherwise
     * @return created AccessManagerEntity object
     */
    AccessManagerEntity create(boolean lead);

    /**
     * Updates the AccessManagerEntity
     * <p>
     * Warning: there should be only one row for this entity on the database
     *
     * @param lead if true - show panels, image link, and enable access manager for all users/groups, false - otherwise
     * @return updated AccessManagerEntity object
     */
    AccessManagerEntity update(boolean lead);

    /**
     * Reads the AccessManagerModel from database
     *
     * @return read AccessManagerModel object from database
     */
    AccessManagerModel read();

    /**
     * Deletes the AccessManagerEntity
     */
    void delete();

    /**
     * Migrates AccessManagerEntity from id 1000 to 1
     */
    void migrateRowToFirstId();
}
