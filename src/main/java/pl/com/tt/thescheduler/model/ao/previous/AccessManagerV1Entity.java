/*
 * Maps rows of ACC_MANAGER to an access rule made of a required lead flag plus optional
 * project-role, user and group lists held as plain strings. Unlike the share entity, it has no
 * link to a scheduled issue.
 */
package pl.com.tt.thescheduler.model.ao.previous;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Represents the access for the share for reading a scheduled job.
 */
@Table("ACC_MANAGER")
public interface AccessManagerV1Entity extends Entity
{
    String ID_COLUMN = "ID";
    String LEAD_COLUMN = "LEAD";
    String PROJECT_ROLES_COLUMN = "PROJECT_ROLES";
    String SINGLE_USERS_COLUMN = "SINGLE_USERS";
    String GROUPS_COLUMN = "GROUPS";

    @NotNull
    Boolean isLead();

    void setLead(Boolean lead);

    String getProjectRoles();

    void setProjectRoles(String projectRoles);

    String getSingleUsers();

    void setSingleUsers(String singleUsers);

    String getGroups();

    void setGroups(String groups);
}
