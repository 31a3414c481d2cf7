/*
 * Declares the transactional operations that record which issue came from which fire history
 * entry, and that look those records up by issue, by project, or as all records holding an issue
 * id.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Optional;

import pl.com.tt.thescheduler.model.ao.CreatedIssueEntity;

@Transactional
public interface CreatedIssueDao {

    CreatedIssueEntity create(Long jiraIssueId, Integer fhEntryId);

    Optional<CreatedIssueEntity> readForIssueId(Long issueId);

    List<CreatedIssueEntity> readAllWithNotNullIssueId();

    List<CreatedIssueEntity> readForProject(Long projectId);
}
