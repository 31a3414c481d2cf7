/*
 * Declares storage operations for Param rows, each tied to a scheduled issue, a scheduled subtask
 * or an SISubtask parent. The @Transactional annotation makes ActiveObjects run each method of an
 * implementation in a transaction.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import net.java.ao.RawEntity;

import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ao.ParamEntity;

@Transactional
public interface ParamDao {
    /**
     * Takes one id per parent column; the implementation writes all three as given.
     */
    ParamEntity create(Param param, Integer scheduledIssue, Integer scheduledSubtask, Integer SISubtask);
    ParamEntity[] readAllForParent(Integer scheduledIssue, Integer scheduledSubtask, Integer SISubtask);
    ParamEntity[] readAllForScheduledSubtask(Integer scheduledSubtask);
    ParamEntity[] readAllForScheduledIssue(Integer scheduledIssue);
    ParamEntity[] readAllForSISubtask(Integer SISubtask);
    /**
     * Count and update take the same value and name list, so the count can report how many rows
     * the matching update would load.
     */
    int countEqualValuesForParamNames(String value, List<String> paramNames);
    ParamEntity[] updateEqualValuesForParamNames(String currentValue, String newValue, List<String> paramNames);
    int countContainsValuesForParamNames(String value, List<String> paramNames);
    ParamEntity[] updateContainsValuesForParamNames(String currentValue, String newValue, List<String> paramNames);
    ParamEntity read(Integer paramId);
    void delete(ParamEntity issueEntity);
    void delete(RawEntity<?>[] res);
    void delete(Integer paramId);
    Param getParamsWithUserKeys(Param param);
}
