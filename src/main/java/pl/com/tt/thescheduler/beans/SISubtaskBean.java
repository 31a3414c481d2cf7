/*
 * Holds one subtask's data as a mutable bean. Lombok's @Data generates its accessors, equals,
 * hashCode and toString, and @JsonAutoDetect lets Jackson 1.x find its properties for JSON
 * conversion.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Data
@JsonAutoDetect
public class SISubtaskBean {

    private Integer id;
    private Integer parentScheduledJobId;
    private String summary;
    private String description;
    private Long projectId;
    private String projectKey;
    private String projectName;
    private Long issueTypeId;
    private String issueTypeName;
    private String issueTypeIcon;
    private String priorityName;
    private String priorityIcon;
    private String reporter;
    private String reporterFullName;
    private String assignee;
    private String assigneeFullName;
    private Integer sequence;
    private List<FieldBean> fields;
    private List<ParamBean> params;
    private ScheduledIssueValidationResultBean validationResult;

    /**
     * Lombok does not generate a setter that is written by hand, so this one takes the place of
     * the generated setter and behaves the same way.
     */
    public void setValidationResult(ScheduledIssueValidationResultBean validationResult) {
        this.validationResult = validationResult;
    }
}
