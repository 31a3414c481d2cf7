/*
 * Declares the transactional storage contract for SISubtask rows, which are linked to a parent
 * through an id and are read, written and deleted by their own id or by that parent.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;

@Transactional
public interface SISubtaskDao{
    SISubtaskEntity clone(SISubtask si, Integer scheduledJobId);
    SISubtaskEntity create(SISubtask si);
    SISubtaskEntity read(Integer id);
    SISubtaskEntity update(SISubtask si);
    List<SISubtaskEntity> readForScheduledJob(Integer scheduledJobId);
    void delete(SISubtask si);
    void delete(Integer id);
}
