package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.AccessUserEntity;

/**
 * Represents a DAO interface for AccessUserEntity
 */
@Transactional
public interface AccessUserDao
{
    /**
     * Creates the AccessUserEntity by it's user key and AccessManagerEntity id
     *
     * @param userKey         The Atlassian user key
     * @param accessManagerId ID of AccessManagerEntity
     * @return created AccessUserEntity
     */
    AccessUserEntity create(String userKey, Integer accessManagerId);

    /**
     * Reads all for AccessManagerEntity id
     *
     * @param accessManagerId ID of AccessManagerEntity
     * @return array of read AccessUserEntity
     */
    AccessUserEntity[] readAllForAccessManager(Integer accessManagerId);

    /**
     * Counts user keys (for example: get number if access_user_entity exists - if the user exists) in database
     *
     * @param userKey The Atlassian user key
     * @return count of user keys in database
     */
    int countUserKeys(String userKey);

    /**
     * Updates all AccessUserEntities (multiply with single AccessManagerEntity) with user keys in database
     * (for example: if user does not exists - update user key to new one)
     *
     * @param originalUserKey The Atlassian user key to update
     * @param targetUserKey   The Atlassian user key to rewrite to
     * @return array of updated AccessUserEntity
     */
    AccessUserEntity[] updateUserKeys(String originalUserKey, String targetUserKey);

    /**
     * Deletes the AccessUserEntity by it's ID
     *
     * @param id ID of AccessUserEntity to delete
     */
    void delete(Integer id);

    /**
     * Deletes the AccessUserEntity object
     *
     * @param accessUserEntity AccessUserEntity object to delete
     */
    void delete(AccessUserEntity accessUserEntity);

    /**
     * Deletes many AccessUserEntity objects
     *
     * @param accessUserEntities AccessUserEntity objects to delete
     */
    void delete(RawEntity<?>[] accessUserEntities);
}
