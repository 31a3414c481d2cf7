/*
 * Binds the generic AbstractIssueDao contract to ScheduledIssueEntity rows and ScheduledIssue
 * models, adding no methods.
 */
package pl.com.tt.thescheduler.model.dao;

import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;

public interface ScheduledIssueDao extends AbstractIssueDao<ScheduledIssueEntity, ScheduledIssue> {}
