/*
 * Persistence contract for group names linked to a share row by its id; @Transactional makes each
 * call run inside an Active Objects transaction.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;

@Transactional
public interface SharedGroupDao {

    SharedGroupEntity create(String groupName, Integer sJShareId);

    SharedGroupEntity[] readAllForSJShare(Integer sJShareId);

    SharedGroupEntity read(Integer id);

    void delete(Integer id);

    void delete(SharedGroupEntity entity);

    void delete(RawEntity<?>[] res);

}
