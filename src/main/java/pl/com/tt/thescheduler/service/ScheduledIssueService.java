/*
 * Declares how scheduled issues, scheduled subtasks and SI subtasks are stored and loaded. Create,
 * update and delete work on the shared AbstractIssue type. Other operations read the SI subtasks
 * of a scheduled job, turn stored entities into model objects, and renumber SI subtask sequences.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.project.Project;

import java.util.List;

import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.ao.ParamEntity;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;

public interface ScheduledIssueService {
    AbstractIssue create(AbstractIssue scheduledIssue, Integer scheduledJobId);
    AbstractIssue update(AbstractIssue scheduledIssue);
    List<SISubtask> readAllScheduledSubtaskForSJ(Integer scheduledJobId);
    void delete(AbstractIssue scheduledIssue);

    SISubtask readSISubtaskById(Integer id);
    Param getParamithUserKeys(Param param);

    ParamEntity[] getParamsWithUserNames(ParamEntity[] paramEntities);

    ScheduledIssue getScheduledIssue(ScheduledIssueEntity sie);
    ScheduledSubtask getScheduledSubtask(ScheduledSubtaskEntity sse);
    SISubtask getSISubtask(SISubtaskEntity sise);

    boolean isSubtasksAvaliable(Project project);

    /**
     * Renumbers the SI subtasks under the given parent so their sequences run consecutively from
     * zero.
     */
    void fixSISubtaskSequence(Integer integer);
}
