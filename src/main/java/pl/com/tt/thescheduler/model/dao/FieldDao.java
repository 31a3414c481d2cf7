/*
 * Declares transactional create, read and delete operations for field rows, each pointing to a
 * parent through one of three ids: a scheduled issue, a scheduled subtask or an SI subtask. Reads
 * return raw arrays, and deletes accept an entity, an array or an id.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.ao.FieldEntity;

@Transactional
public interface FieldDao {

    //CREATE

    FieldEntity create(String name, String fieldClassName, Integer scheduledIssueID, Integer scheduledSubtaskID, Integer siSubtaskID);
    //READ

    FieldEntity[] readAllForParent(Integer scheduledIssue, Integer scheduledSubtask, Integer sISubtask);

    FieldEntity[] readAllForScheduledSubtask(Integer scheduledSubtask);

    FieldEntity[] readAllForScheduledIssue(Integer scheduledIssue);

    FieldEntity[] readAllForSISubtask(Integer sISubtask);

    FieldEntity read(Integer fieldId);

    //DELETE

    void delete(FieldEntity issueEntity);

    void delete(RawEntity<?>[] res);

    void delete(Integer fieldId);
}
