package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;

/**
 * Represents a DAO interface for AccessRoleEntity
 */
@Transactional
public interface AccessRoleDao
{
    /**
     * Creates the AccessRoleEntity by it's ID
     *
     * @param roleId          jira.project.role.actor roleid=...
     * @param accessManagerId ID of AccessManagerEntity
     * @return created AccessRoleEntity object
     */
    AccessRoleEntity create(Long roleId, Integer accessManagerId);

    /**
     * Reads all for AccessManagerEntity id
     *
     * @param accessManagerId ID of AccessManagerEntity
     * @return array of read AccessRoleEntity
     */
    AccessRoleEntity[] readAllForAccessManager(Integer accessManagerId);

    /**
     * Deletes the AccessRoleEntity by it's ID
     *
     * @param id ID of AccessRoleEntity object to delete
     */
    void delete(Integer id);

    /**
     * Deletes the AccessRoleEntity object
     *
     * @param accessRoleEntity AccessRoleEntity object to delete
     */
    void delete(AccessRoleEntity accessRoleEntity);

    /**
     * Deletes many AccessRoleEntity objects
     *
     * @param accessRoleEntities AccessRoleEntity objects to delete
     */
    void delete(RawEntity<?>[] accessRoleEntities);
}
