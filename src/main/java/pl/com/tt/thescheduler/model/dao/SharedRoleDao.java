/*
 * Persistence contract for project role ids linked to a share row by its id; @Transactional makes
 * each call run inside an Active Objects transaction.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.SharedRoleEntity;

@Transactional
public interface SharedRoleDao {

    SharedRoleEntity create(Long roleId, Integer sJShareId);

    SharedRoleEntity[] readAllForSJShare(Integer sJShareId);

    SharedRoleEntity read(Integer id);

    void delete(Integer id);

    void delete(SharedRoleEntity entity);

    void delete(RawEntity<?>[] res);

}
