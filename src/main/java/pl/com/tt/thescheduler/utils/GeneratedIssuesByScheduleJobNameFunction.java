/*
 * Provides a JQL function that turns one or more scheduled job names into the ids of the issues
 * those jobs created. At query validation, validate checks that at least one name was given and
 * that each name matches some scheduled job. getValues then resolves each name to its jobs and
 * their created issues. Both look up jobs by name through the scheduled job service. getValues
 * never reports unknown names itself: a name with no jobs simply adds nothing.
 */
package pl.com.tt.thescheduler.utils;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.model.CreatedIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.service.CreatedIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;

@Scanned
public class GeneratedIssuesByScheduleJobNameFunction extends AbstractJqlFunction {

    private static final Logger log = LoggerFactory.getLogger(GeneratedIssuesByScheduleJobNameFunction.class);

    private final CreatedIssueService createdIssueService;
    private final ScheduledJobService scheduledJobService;
    private final I18nHelper i18n;

    @Autowired
    public GeneratedIssuesByScheduleJobNameFunction(CreatedIssueService createdIssueService,
                                              ScheduledJobService scheduledJobService,
                                              @ComponentImport I18nHelper i18n) {
        this.createdIssueService = createdIssueService;
        this.scheduledJobService = scheduledJobService;
        this.i18n = i18n;
    }

    @Override
    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        List<String> arguments = functionOperand.getArgs();
        if (arguments.isEmpty()) {
            messages.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.jql-errors.project.arguments", functionOperand.getName()));
            return messages;
        } else {
            for (String argument : arguments) {
                // A name is accepted when readByName returns at least one job; several jobs
                // sharing one name all count.
                if (scheduledJobService.readByName(argument).isEmpty()) {
                    messages.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.jql-errors.scheduled-job", argument));
                    return messages;
                }
            }
            return messages;
        }
    }

    @Override
    @Nonnull
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        List<String> arguments = functionOperand.getArgs();
        // Flattens the created issues of every job matching every argument into issue id literals.
        // Duplicates are kept, so passing the same name twice repeats each of its ids.
        return arguments.stream()
                .map(this::findAllFireHistoryEntriesWithName)
                .flatMap(Collection::stream)
                .map(CreatedIssue::getIssueId)
                .map(issueId -> new QueryLiteral(functionOperand, issueId))
                .collect(Collectors.toList());
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Declares one argument as the minimum; validate separately rejects an empty argument
        // list.
        return 1;
    }

    @Override
    @Nonnull
    public JiraDataType getDataType() {
        // The literals hold issue ids, so the function is typed as returning issues.
        return JiraDataTypes.ISSUE;
    }

    /**
     * Gathers the created issues for all jobs with this name in one service call for the whole
     * list.
     */
    private List<CreatedIssue> findAllFireHistoryEntriesWithName(String scheduledJobName) {
        List<ScheduledJob> scheduledJobs = scheduledJobService.readByName(scheduledJobName);
        return createdIssueService.getCreatedIssuesForScheduledJobs(scheduledJobs);
    }
}
