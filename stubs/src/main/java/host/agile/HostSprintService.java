/*
 * Host stand-in: the agile add-on's sprints (from the seed's "sprints"), served as its sprint manager
 * and its sprint query service. A query selects the sprints of the projects its "project" clauses
 * name (by id or key); a query without one selects every sprint.
 */
package host.agile;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintManager;
import com.atlassian.greenhopper.service.sprint.SprintQueryService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostSprintService implements SprintManager, SprintQueryService {
    /** Sprint -> id of the project whose board holds it, in seed order. */
    private final Map<Sprint, Long> sprints = new LinkedHashMap<>();

    public synchronized void addSprint(Sprint sprint, Long projectId) {
        sprints.put(sprint, projectId);
    }

    @Override
    public synchronized ServiceOutcome<Sprint> getSprint(long sprintId) {
        for (Sprint sprint : sprints.keySet()) {
            if (sprint.getId() == sprintId) {
                return ServiceOutcome.ok(sprint);
            }
        }
        return ServiceOutcome.ok(null);
    }

    @Override
    public synchronized ServiceOutcome<List<Sprint>> getSprints(ApplicationUser user, Query query) {
        Set<Long> projectIds = new LinkedHashSet<>();
        collectProjectIds(query == null ? null : query.getWhereClause(), projectIds);
        List<Sprint> selected = new ArrayList<>();
        for (Map.Entry<Sprint, Long> entry : sprints.entrySet()) {
            if (projectIds.isEmpty() || projectIds.contains(entry.getValue())) {
                selected.add(entry.getKey());
            }
        }
        return ServiceOutcome.ok(selected);
    }

    /**
     * Only project clauses, alone or under AND, select sprints; OR, NOT and every other clause are
     * ignored, unlike a JQL search, which applies them all.
     */
    private static void collectProjectIds(Clause clause, Set<Long> into) {
        if (clause instanceof AndClause) {
            for (Clause part : ((AndClause) clause).getClauses()) {
                collectProjectIds(part, into);
            }
        } else if (clause instanceof TerminalClause && "project".equalsIgnoreCase(clause.getName())
                && ((TerminalClause) clause).getOperand() instanceof SingleValueOperand) {
            SingleValueOperand value = (SingleValueOperand) ((TerminalClause) clause).getOperand();
            if (value.getLongValue() != null) {
                into.add(value.getLongValue());
            } else {
                Project project = ComponentAccessor.getComponent(ProjectManager.class).getProjectObjByKey(value.getStringValue());
                // A key no project has selects no sprint.
                into.add(project == null ? -1L : project.getId());
            }
        }
    }
}
