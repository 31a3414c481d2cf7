package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;

/**
 * Represents a DAO interface for AccessGroupEntity
 */
@Transactional
public interface AccessGroupDao
{
    /**
     * Creates the AccessGroupEntity by it's group name and AccessManagerEntity id
     *
     * @param groupName       The Atlassian group name
     * @param accessManagerId ID of AccessManagerEntity
     * @return created AccessGroupEntity
     */
    AccessGroupEntity create(String groupName, Integer accessManagerId);

    /**
     * Reads all for AccessManagerEntity id
     *
     * @param accessManagerId ID of AccessManagerEntity
     * @return array of read AccessGroupEntity
     */
    AccessGroupEntity[] readAllForAccessManager(Integer accessManagerId);

    /**
     * Deletes the AccessGroupEntity by it's ID
     *
     * @param id ID of AccessGroupEntity to delete
     */
    void delete(Integer id);

    /**
     * Deletes the AccessGroupEntity object
     *
     * @param accessGroupEntity AccessGroupEntity object to delete
     */
    void delete(AccessGroupEntity accessGroupEntity);

    /**
     * Deletes many AccessGroupEntity objects
     *
     * @param accessGroupEntities AccessGroupEntity objects to delete
     */
    void delete(RawEntity<?>[] accessGroupEntities);
}
