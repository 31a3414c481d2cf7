/*
 * Stores, finds and deletes role-id rows that point at a share row through SCHEDULED_JOB_SHARE_ID,
 * all through the injected Active Objects service.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;

@Component
public class SharedRoleDaoImpl implements SharedRoleDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public SharedRoleDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public SharedRoleEntity create(Long roleId, Integer sJShareId) {
        // Returns null and writes nothing when either the role id or the share id is null.
        SharedRoleEntity sharedRoleEntity = null;
        if (roleId != null && sJShareId != null) {
            sharedRoleEntity = activeObjects.create(SharedRoleEntity.class,
                    new DBParam("ROLE_ID", roleId),
                    new DBParam("SCHEDULED_JOB_SHARE_ID", sJShareId));
        }
        return sharedRoleEntity;
    }

    @Override
    public SharedRoleEntity[] readAllForSJShare(Integer sJShareId) {
        // Returns every role row linked to the share id, as an array with no elements when none
        // match.
        return activeObjects.find(SharedRoleEntity.class, Query.select().where("SCHEDULED_JOB_SHARE_ID = ?", sJShareId));
    }

    @Override
    public SharedRoleEntity read(Integer id) {
        return activeObjects.get(SharedRoleEntity.class, id);
    }

    @Override
    public void delete(Integer id) {
        // Looks the row up by primary key first, then passes the result to the entity delete.
        delete(read(id));
    }

    @Override
    public void delete(SharedRoleEntity entity) {
        activeObjects.delete(entity);
    }

    @Override
    public void delete(RawEntity<?>[] res) {
        // Deletes all the given rows in one Active Objects call.
        activeObjects.delete(res);
    }

}
