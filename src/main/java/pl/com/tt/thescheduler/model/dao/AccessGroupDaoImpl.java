/*
 * Creates, lists and deletes access group rows through the injected ActiveObjects service, each
 * row tied to an access manager by its ACCESS_MANAGER_ID column.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;

/**
 * Implementation of AccessGroup DAO interface
 */
@Component
public class AccessGroupDaoImpl implements AccessGroupDao
{
    private final ActiveObjects activeObjects;

    @Autowired
    public AccessGroupDaoImpl(@ComponentImport ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public AccessGroupEntity create(String groupName, Integer accessManagerId)
    {
        AccessGroupEntity accessGroupEntity = null;
        // If either argument is null no row is created and null is returned, so callers must check
        // the result.
        if (groupName != null && accessManagerId != null)
        {
            accessGroupEntity = activeObjects.create(AccessGroupEntity.class,
                    new DBParam("GROUP_NAME", groupName),
                    new DBParam("ACCESS_MANAGER_ID", accessManagerId));
        }
        return accessGroupEntity;
    }

    @Override
    public AccessGroupEntity[] readAllForAccessManager(Integer accessManagerId)
    {
        // Matches on the foreign key column; an access manager with no groups yields an empty
        // array.
        return activeObjects.find(AccessGroupEntity.class, Query.select().where("ACCESS_MANAGER_ID = ?", accessManagerId));
    }

    private AccessGroupEntity read(Integer id)
    {
        return activeObjects.get(AccessGroupEntity.class, id);
    }

    @Override
    public void delete(Integer id)
    {
        // Loads the row by primary key and passes it to the entity overload, so deletion by ID and
        // by object take the same path.
        this.delete(read(id));
    }

    @Override
    public void delete(AccessGroupEntity accessGroupEntity)
    {
        this.activeObjects.delete(accessGroupEntity);
    }

    @Override
    public void delete(RawEntity<?>[] accessGroupEntities)
    {
        this.activeObjects.delete(accessGroupEntities);
    }
}
