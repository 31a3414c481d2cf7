/*
 * Reads records of issues created by scheduled jobs, from CreatedIssueDao and from fire history
 * entries, and counts existing generated issues with the JQL function
 * schedulerGetAllGeneratedIssues through SearchService. Whether an issue exists is checked three
 * ways: getCreatedIssuesForScheduledJobs asks IssueService on behalf of the logged-in user,
 * getExistingCreatedIssues asks IssueManager with no user, and the count methods use
 * searchCountOverrideSecurity. When a count search throws SearchException, the error is logged and
 * the count is reported as zero.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.CreatedIssue;
import pl.com.tt.thescheduler.model.FireHistoryEntry;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.dao.CreatedIssueDao;

@Component
public class CreatedIssueServiceImpl implements CreatedIssueService {

  private static final Logger log = LoggerFactory.getLogger(CreatedIssueServiceImpl.class);

  private final CreatedIssueDao createdIssueDao;
  private final FireHistoryService fireHistoryService;
  private final JiraAuthenticationContext jiraAuthenticationContext;
  private final IssueService issueService;
  private final SearchService searchService;
  private IssueManager issueManager;

  @Autowired
  public CreatedIssueServiceImpl(
      CreatedIssueDao createdIssueDao,
      FireHistoryService fireHistoryService,
      @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
      @ComponentImport IssueService issueService,
      @ComponentImport SearchService searchService,
      @ComponentImport IssueManager issueManager) {
    this.createdIssueDao = createdIssueDao;
    this.fireHistoryService = fireHistoryService;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
    this.issueService = issueService;
    this.searchService = searchService;
    this.issueManager = issueManager;
  }

  @Override
  public List<CreatedIssue> getAll() {
    return createdIssueDao.readAllWithNotNullIssueId().stream()
        .map(CreatedIssue::new)
        .collect(Collectors.toList());
  }

  @Override
  public List<CreatedIssue> getAllForProject(final Long projectId) {
    return createdIssueDao.readForProject(projectId).stream()
        .map(CreatedIssue::new)
        .collect(Collectors.toList());
  }

  /**
   * Flattens the created issues of each entry in entry order, without removing duplicates.
   */
  @Override
  public List<CreatedIssue> getAllForFireHistoryEntries(List<FireHistoryEntry> fireHistoryEntries) {
    List<CreatedIssue> createdIssues = new ArrayList<>();
    fireHistoryEntries.forEach(
        fireHistoryEntry -> createdIssues.addAll(fireHistoryEntry.getCreatedIssues()));
    return createdIssues;
  }

  /**
   * The logged-in user is read once and used for every check. For each job, its fire history
   * entries are fetched, their created issues are flattened, and only issues for which
   * IssueService.getIssue returns a valid result are kept.
   */
  @Override
  public List<CreatedIssue> getCreatedIssuesForScheduledJobs(List<ScheduledJob> scheduledJobs) {
    ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();

    return scheduledJobs.stream()
        .map(ScheduledJob::getId)
        .map(fireHistoryService::getFireHistoryEntryForScheduledJob)
        .map(this::getAllForFireHistoryEntries)
        .flatMap(Collection::stream)
        .filter(
            createdIssue -> issueService.getIssue(loggedInUser, createdIssue.getIssueId()).isValid())
        .collect(Collectors.toList());
  }

  /**
   * Keeps only records whose issue id IssueManager can still resolve to an issue object.
   */
  @Override
  public List<CreatedIssue> getExistingCreatedIssues(List<CreatedIssue> issues) {
    return issues.stream()
        .filter(t -> issueManager.getIssueObject(t.getIssueId()) != null)
        .collect(Collectors.toList());
  }

  /**
   * Builds the clause issue in schedulerGetAllGeneratedIssues(projectId). The long count is cast
   * to int, and it stays 0 when the search throws.
   */
  @Override
  public int countExistingIssuesForProject(final Long projectId) {
    Query query =
        JqlQueryBuilder.newClauseBuilder()
            .addFunctionCondition(
                "issue",
                Operator.IN,
                "schedulerGetAllGeneratedIssues",
                projectId.toString())
            .buildQuery();

    long count = 0;
    try {
      count =
          searchService.searchCountOverrideSecurity(
              jiraAuthenticationContext.getLoggedInUser(), query);
    } catch (SearchException ex) {
      log.error("Exception on creted issue counting in The Scheduler", ex);
    }

    return (int) count;
  }

  /**
   * Same query with no project argument, so it covers every project.
   */
  @Override
  public int countAllExistingIssues() {
    Query query =
        JqlQueryBuilder.newClauseBuilder()
            .addFunctionCondition(
                "issue",
                Operator.IN,
                "schedulerGetAllGeneratedIssues")
            .buildQuery();

    long count = 0;
    try {
      count =
          searchService.searchCountOverrideSecurity(
              jiraAuthenticationContext.getLoggedInUser(), query);
    } catch (SearchException ex) {
      log.error("Exception on creted issue counting in The Scheduler", ex);
    }

    return (int) count;
  }

  /**
   * Subtracts the number of main issues that still exist from the project's generated-issue count.
   * Main issue ids come from executed fire history entries collected into a set, so repeats
   * collapse. For example, with 10 generated issues, 4 distinct main ids and 1 of them missing,
   * the result is 10 − (4 − 1) = 7.
   */
  @Override
  public int countExistingSubtasksOfSIForProject(final Long projectId) {
    int allCreatedIssuesAmount = countExistingIssuesForProject(projectId);
    List<FireHistoryEntry> entries =
        fireHistoryService.getExecutedFireHistoryEntriesForProject(projectId);

    Set<Long> idsOfCreatedMainIssues =
        entries.stream()
            .map(FireHistoryEntry::getIssueId)
            .collect(Collectors.toSet());

    Set<Long> idsOfMissingIssues = issueManager.getIdsOfMissingIssues(idsOfCreatedMainIssues);

    return allCreatedIssuesAmount - (idsOfCreatedMainIssues.size() - idsOfMissingIssues.size());
  }
}
