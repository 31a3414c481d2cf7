/*
 * Maps rows of SHARE_SI to the read-sharing settings of one old-format scheduled issue. The
 * settings are required everyone and lead flags plus optional project-role, user and group lists
 * held as plain strings. The row points at its issue through SCHEDULED_ISSUE_ID, and the issue
 * reaches it back with the @OneToOne getScheduledIssueShared.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Represents the access for the share for reading a scheduled job.
 */
@Table("SHARE_SI")
public interface ScheduledIssueShareV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String SCHEDULED_ISSUE_ID_COLUMN = "SCHEDULED_ISSUE_ID";
    String EVERYONE_COLUMN = "EVERYONE";
    String LEAD_COLUMN = "LEAD";
    String PROJECT_ROLES_COLUMN = "PROJECT_ROLES";
    String SINGLE_USERS_COLUMN = "SINGLE_USERS";
    String GROUPS_COLUMN = "GROUPS";

    @NotNull
    Boolean isEveryone();

    void setEveryone(Boolean everyone);

    @NotNull
    Boolean isLead();

    void setLead(Boolean lead);

    String getProjectRoles();

    void setProjectRoles(String projectRoles);

    String getSingleUsers();

    void setSingleUsers(String singleUsers);

    String getGroups();

    void setGroups(String groups);

    ScheduledIssueV1Entity getScheduledIssue();

    void setScheduledIssue(ScheduledIssueV1Entity scheduledIssue);
}
