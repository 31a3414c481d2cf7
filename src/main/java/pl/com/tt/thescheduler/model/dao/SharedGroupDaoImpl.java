/*
 * Stores, finds and deletes group-name rows that point at a share row through
 * SCHEDULED_JOB_SHARE_ID, all through the injected Active Objects service.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;

@Component
public class SharedGroupDaoImpl implements SharedGroupDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public SharedGroupDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public SharedGroupEntity create(String groupName, Integer sJShareId) {
        // Returns null and writes nothing when either the group name or the share id is null.
        SharedGroupEntity sharedGroupEntity = null;
        if (groupName != null && sJShareId != null) {
            sharedGroupEntity = activeObjects.create(SharedGroupEntity.class,
                    new DBParam("GROUP_NAME", groupName),
                    new DBParam("SCHEDULED_JOB_SHARE_ID", sJShareId));
        }
        return sharedGroupEntity;
    }

    @Override
    public SharedGroupEntity[] readAllForSJShare(Integer sJShareId) {
        // Returns every group row linked to the share id, as an array with no elements when none
        // match.
        return activeObjects.find(SharedGroupEntity.class, Query.select().where("SCHEDULED_JOB_SHARE_ID = ?", sJShareId));
    }

    @Override
    public SharedGroupEntity read(Integer id) {
        return activeObjects.get(SharedGroupEntity.class, id);
    }

    @Override
    public void delete(Integer id) {
        // Looks the row up by primary key first, then passes the result to the entity delete.
        delete(read(id));
    }

    @Override
    public void delete(SharedGroupEntity entity) {
        activeObjects.delete(entity);
    }

    @Override
    public void delete(RawEntity<?>[] res) {
        // Deletes all the given rows in one Active Objects call.
        activeObjects.delete(res);
    }

}
