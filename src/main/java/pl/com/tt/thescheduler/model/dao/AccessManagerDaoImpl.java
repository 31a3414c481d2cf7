/*
 * Keeps the access manager settings as a single row stored under a fixed ID and offers create,
 * read, update and delete for that row. create and update write only the lead flag; read gathers
 * the row's roles, groups and users into an AccessManagerModel. migrateRowToFirstId moves a row
 * kept under ID 1000, with its roles, users and groups, to the fixed ID, relying on create and
 * readEntity to make or find the target row.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.AccessGroup;
import pl.com.tt.thescheduler.model.AccessManagerModel;
import pl.com.tt.thescheduler.model.AccessRole;
import pl.com.tt.thescheduler.model.AccessUser;
import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;
import pl.com.tt.thescheduler.model.ao.AccessManagerEntity;
import pl.com.tt.thescheduler.model.ao.AccessRoleEntity;
import pl.com.tt.thescheduler.model.ao.AccessUserEntity;

/**
 * Implementation of AccessManager DAO interface
 */
@Component
public class AccessManagerDaoImpl implements AccessManagerDao
{
    // the single AccessManagerEntity row is always stored under this ID
    private final static int ID = 1;

    private final ActiveObjects activeObjects;

    @Autowired
    public AccessManagerDaoImpl(@ComponentImport ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public AccessManagerEntity create(boolean lead)
    {
        AccessManagerEntity accessManagerEntity;
        // Creation is skipped when a row already sits at the fixed ID, so a second call returns
        // null instead of adding a row; the ID is passed explicitly so the row lands at 1 rather
        // than at a generated ID.
        if (readEntity() == null)
        {
            accessManagerEntity = activeObjects.create(AccessManagerEntity.class,
                    new DBParam("ID", ID),
                    new DBParam("LEAD", lead));
            accessManagerEntity.save();
        } else
        {
            accessManagerEntity = null;
        }
        return accessManagerEntity;
    }

    @Override
    public void migrateRowToFirstId()
    {
        AccessManagerEntity oldEntity = readEntityById(1000);
        if (oldEntity != null)
        {
            // If a row at ID 1 already exists, create returns null and the lead flag at 1000 is
            // dropped, though the old row is still deleted. Its roles, users and groups are moved to
            // the row at ID 1 first.
            create(oldEntity.isLead());
            // Reads the row at ID 1 whether create just made it or it was already there.
            AccessManagerEntity firstEntity = readEntity();
            for (AccessRoleEntity accessRole : oldEntity.getAccessRoles())
            {
                accessRole.setAccessManager(firstEntity);
                accessRole.save();
            }
            for (AccessUserEntity accessUser : oldEntity.getAccessUsers())
            {
                accessUser.setAccessManager(firstEntity);
                accessUser.save();
            }
            for (AccessGroupEntity accessGroup : oldEntity.getAccessGroups())
            {
                accessGroup.setAccessManager(firstEntity);
                accessGroup.save();
            }
            // The old row is deleted only after each role, user and group has been repointed and
            // saved.
            activeObjects.delete(oldEntity);
        }
    }

    @Override
    public AccessManagerEntity update(boolean lead)
    {
        // Expects the row to exist; only the lead flag changes, and linked roles, users and groups
        // stay as they are.
        AccessManagerEntity accessManagerEntity = readEntity();
        accessManagerEntity.setLead(lead);
        accessManagerEntity.save();
        return accessManagerEntity;
    }

    /**
     * Public but not part of the interface; migrateRowToFirstId uses it to reach the row at ID
     * 1000.
     */
    public AccessManagerEntity readEntityById(int id)
    {
        return activeObjects.get(AccessManagerEntity.class, id);
    }

    public AccessManagerEntity readEntity()
    {
        return this.readEntityById(ID);
    }

    @Override
    public AccessManagerModel read()
    {
        AccessManagerEntity accessManagerEntity = readEntity();
        AccessManagerModel accessManagerModel = null;
        // With no row at the fixed ID the method returns null rather than an empty model.
        if (accessManagerEntity != null)
        {
            List<AccessRole> roles = new ArrayList<>();
            for (AccessRoleEntity roleEntity : accessManagerEntity.getAccessRoles())
            {
                roles.add(new AccessRole(roleEntity));
            }

            List<AccessGroup> groups = new ArrayList<>();
            for (AccessGroupEntity groupEntity : accessManagerEntity.getAccessGroups())
            {
                groups.add(new AccessGroup(groupEntity));
            }

            List<AccessUser> users = new ArrayList<>();
            for (AccessUserEntity userEntity : accessManagerEntity.getAccessUsers())
            {
                users.add(new AccessUser(userEntity));
            }

            // Each linked entity is wrapped in its model type, so an access manager with no linked
            // rows gives a model with empty lists.
            accessManagerModel = new AccessManagerModel(accessManagerEntity.isLead(), roles, users, groups);
        }
        return accessManagerModel;
    }

    @Override
    public void delete()
    {
        this.activeObjects.delete(readEntity());
    }
}
