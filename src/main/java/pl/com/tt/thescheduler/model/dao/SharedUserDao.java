/*
 * Persistence contract for user keys linked to share rows, with a count of rows per key and a bulk
 * rewrite of one key to another; @Transactional wraps each call.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.SharedUserEntity;

@Transactional
public interface SharedUserDao {

    SharedUserEntity create(String userKey, Integer sJShareId);

    SharedUserEntity[] readAllForSJShare(Integer sJShareId);

    SharedUserEntity read(Integer id);

    int countUserKeys(String userKey);

    SharedUserEntity[] updateUserKeys(String originalUserKey, String targetUserKey);

    void delete(Integer id);

    void delete(SharedUserEntity entity);

    void delete(RawEntity<?>[] res);

}
