package pl.com.tt.thescheduler.beans;

import com.atlassian.jira.security.roles.ProjectRole;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * <p>Project role domain bean</p>
 * checked marks a role that is selected (shared or privileged) in the form it is shown in.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
public class ProjectRoleBean {
    private Long id;
    private String name;
    private boolean checked;

    /**
     * Copies only id and name from the Jira role; checked comes from the caller, not from the
     * role.
     */
    public ProjectRoleBean(ProjectRole projectRole, boolean checked) {
        this.id = projectRole.getId();
        this.name = projectRole.getName();
        this.checked = checked;
    }
}
