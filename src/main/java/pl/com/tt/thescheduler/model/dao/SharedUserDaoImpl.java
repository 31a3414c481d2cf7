/*
 * Stores, finds and deletes user-key rows linked to a share row through SCHEDULED_JOB_SHARE_ID,
 * and can count or rewrite rows by user key across all shares, all through the injected Active
 * Objects service.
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

import pl.com.tt.thescheduler.model.ao.SharedUserEntity;

@Component
public class SharedUserDaoImpl implements SharedUserDao {

    private final ActiveObjects activeObjects;

    @Autowired
    public SharedUserDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public SharedUserEntity create(String userKey, Integer sJShareId) {
        // Returns null and writes nothing when either the user key or the share id is null.
        SharedUserEntity sharedUserEntity = null;
        if (userKey != null && sJShareId != null) {
            sharedUserEntity = activeObjects.create(SharedUserEntity.class,
                    new DBParam("USER_KEY", userKey),
                    new DBParam("SCHEDULED_JOB_SHARE_ID", sJShareId));
        }
        return sharedUserEntity;
    }

    @Override
    public SharedUserEntity[] readAllForSJShare(Integer sJShareId) {
        return activeObjects.find(SharedUserEntity.class, Query.select().where("SCHEDULED_JOB_SHARE_ID = ?", sJShareId));
    }

    @Override
    public SharedUserEntity read(Integer id) {
        return activeObjects.get(SharedUserEntity.class, id);
    }

    @Override
    public int countUserKeys(String userKey) {
        // Counts matching rows across every share, so a key listed in two shares gives 2.
        return activeObjects.count(SharedUserEntity.class, Query.select().where("USER_KEY = ?", userKey));
    }

    @Override
    public SharedUserEntity[] updateUserKeys(String originalUserKey, String targetUserKey) {
        // All rows with the old key are loaded in one find, then each gets the new key and is
        // saved on its own, so three matching rows mean three saves; with no match an empty array
        // comes back and nothing is written.
        SharedUserEntity[] sharedUserEntities = activeObjects.find(SharedUserEntity.class, Query.select().where("USER_KEY = ?", originalUserKey));
        Arrays.stream(sharedUserEntities).forEach(sharedUserEntity -> {
            sharedUserEntity.setUserKey(targetUserKey);
            sharedUserEntity.save();
        });
        return sharedUserEntities;
    }

    @Override
    public void delete(Integer id) {
        // Looks the row up with read, then deletes whatever entity it returns.
        delete(read(id));
    }

    @Override
    public void delete(SharedUserEntity entity) {
        activeObjects.delete(entity);
    }

    @Override
    public void delete(RawEntity<?>[] res) {
        activeObjects.delete(res);
    }

}
