/*
 * Manages access user rows through the injected ActiveObjects service: creating them for a user
 * key and access manager, listing them per access manager, counting rows by user key, rewriting
 * one user key to another, and deleting them.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.AccessUserEntity;

/**
 * Implementation of AccessUser DAO interface
 */
@Component
public class AccessUserDaoImpl implements AccessUserDao
{
    private final ActiveObjects activeObjects;

    @Autowired
    public AccessUserDaoImpl(@ComponentImport ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public AccessUserEntity create(String userKey, Integer accessManagerId)
    {
        AccessUserEntity accessUserEntity = null;
        // A null user key or access manager ID skips the insert and returns null.
        if (userKey != null && accessManagerId != null)
        {
            accessUserEntity = activeObjects.create(AccessUserEntity.class,
                    new DBParam("USER_KEY", userKey),
                    new DBParam("ACCESS_MANAGER_ID", accessManagerId));
        }
        return accessUserEntity;
    }

    @Override
    public AccessUserEntity[] readAllForAccessManager(Integer accessManagerId)
    {
        // Filters on the foreign key column; an access manager with no users gives an empty array.
        return activeObjects.find(AccessUserEntity.class, Query.select().where("ACCESS_MANAGER_ID = ?", accessManagerId));
    }

    @Override
    public int countUserKeys(String userKey)
    {
        // Counts rows whose USER_KEY equals the given key; 0 means the user has no access entry,
        // and a key stored in two rows counts as 2.
        return activeObjects.count(AccessUserEntity.class, Query.select().where("USER_KEY = ?", userKey));
    }

    @Override
    public AccessUserEntity[] updateUserKeys(String originalUserKey, String targetUserKey)
    {
        // Each matching row is rewritten and saved one by one, e.g. two rows with key "old" both
        // end with "new" and those two entities are returned; no match gives an empty array and no
        // writes.
        AccessUserEntity[] accessUserEntities = activeObjects.find(AccessUserEntity.class, Query.select().where("USER_KEY = ?", originalUserKey));
        Arrays.stream(accessUserEntities).forEach(accessUserEntity ->
        {
            accessUserEntity.setUserKey(targetUserKey);
            accessUserEntity.save();
        });
        return accessUserEntities;
    }

    private AccessUserEntity read(Integer id)
    {
        return activeObjects.get(AccessUserEntity.class, id);
    }

    @Override
    public void delete(Integer id)
    {
        // Looks the row up by primary key and reuses the entity overload for the actual deletion.
        this.delete(read(id));
    }

    @Override
    public void delete(AccessUserEntity accessUserEntity)
    {
        this.activeObjects.delete(accessUserEntity);
    }

    @Override
    public void delete(RawEntity<?>[] accessUserEntities)
    {
        this.activeObjects.delete(accessUserEntities);
    }
}
