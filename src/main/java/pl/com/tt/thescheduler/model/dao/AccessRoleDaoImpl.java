/*
 * Creates, lists and deletes access role rows through the injected ActiveObjects service, each row
 * holding a role ID and tied to an access manager by ACCESS_MANAGER_ID.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;

/**
 * Implementation of AccessRole DAO interface
 */
@Component
public class AccessRoleDaoImpl implements AccessRoleDao
{
    private final ActiveObjects activeObjects;

    @Autowired
    public AccessRoleDaoImpl(@ComponentImport ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public AccessRoleEntity create(Long roleId, Integer accessManagerId)
    {
        AccessRoleEntity accessRoleEntity = null;
        // A null role ID or access manager ID skips the insert and returns null, so callers must
        // handle a missing result.
        if (roleId != null && accessManagerId != null)
        {
            accessRoleEntity = activeObjects.create(AccessRoleEntity.class,
                    new DBParam("ROLE_ID", roleId),
                    new DBParam("ACCESS_MANAGER_ID", accessManagerId));
        }
        return accessRoleEntity;
    }

    @Override
    public AccessRoleEntity[] readAllForAccessManager(Integer accessManagerId)
    {
        // Filters on the foreign key column; an access manager with no roles gives an empty array.
        return activeObjects.find(AccessRoleEntity.class, Query.select().where("ACCESS_MANAGER_ID = ?", accessManagerId));
    }

    private AccessRoleEntity read(Integer id)
    {
        return activeObjects.get(AccessRoleEntity.class, id);
    }

    @Override
    public void delete(Integer id)
    {
        // Looks the row up by primary key and reuses the entity overload for the actual deletion.
        this.delete(read(id));
    }

    @Override
    public void delete(AccessRoleEntity accessRoleEntity)
    {
        this.activeObjects.delete(accessRoleEntity);
    }

    @Override
    public void delete(RawEntity<?>[] accessRoleEntities)
    {
        this.activeObjects.delete(accessRoleEntities);
    }
}
