/*
 * Renders the issue type field for a create form by applying the submitted form values to a blank
 * issue to learn the selected issue type, then filling the IssueTypeFieldWrapper.vm Velocity
 * template. Alongside that type, the template receives the sub-task option and four JSON strings:
 * standard issue types, sub-task types, the issue type ids each project offers, and each project's
 * default issue type. Each JSON builder logs a JSONException and still returns whatever it had
 * built before the failure.
 */
package pl.com.tt.thescheduler.fields;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.IssueTypeField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.tt.thescheduler.model.ScheduledJob;

import webwork.action.Action;

public class IssueTypeFieldWrapper extends DefaultFieldWrapper {
    private static final Logger log = LoggerFactory.getLogger(IssueTypeFieldWrapper.class);

    private IssueTypeField issueTypeField;
    private IssueTypeManager issueTypeManager;
    private ApplicationProperties applicationProperties;
    private IssueFactory issueFactory;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private ProjectManager projectManager;

    private VelocityManager velocityManager;

    /**
     * Delegates to the full constructor with a null scheduled job.
     */
    public IssueTypeFieldWrapper(
            IssueTypeField issueTypeField,
            IssueTypeManager issueTypeManager,
            ApplicationProperties applicationProperties,
            IssueFactory issueFactory,
            IssueTypeSchemeManager issueTypeSchemeManager,
            ProjectManager projectManager,
            VelocityManager velocityManager
    ) {
        this(
                issueTypeField,
                null,
                issueTypeManager,
                applicationProperties,
                issueFactory,
                issueTypeSchemeManager,
                projectManager,
                velocityManager
        );
    }

    /**
     * The field is passed to the superclass and also kept in its own IssueTypeField-typed field,
     * so updateIssue can be called in getCreateHtml without a cast.
     */
    public IssueTypeFieldWrapper(
            IssueTypeField issueTypeField,
            ScheduledJob scheduledJob,
            IssueTypeManager issueTypeManager,
            ApplicationProperties applicationProperties,
            IssueFactory issueFactory,
            IssueTypeSchemeManager issueTypeSchemeManager,
            ProjectManager projectManager,
            VelocityManager velocityManager
    ){
        super(issueTypeField);

        this.issueTypeField = issueTypeField;
        this.issueTypeManager = issueTypeManager;
        this.applicationProperties = applicationProperties;
        this.issueFactory = issueFactory;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectManager = projectManager;
        this.velocityManager = velocityManager;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        // The holder carries the values submitted on the form, keyed by field id; updateIssue
        // reads the issue type from it.
        Map<String, Object> fieldValuesHolder = operationContext.getFieldValuesHolder();

        // A blank issue from IssueFactory serves as a scratch target, so updateIssue writes the
        // selected type there and not into the issue passed in.
        MutableIssue mutableIssue = issueFactory.getIssue();

        issueTypeField.updateIssue(fieldLayoutItem, mutableIssue, fieldValuesHolder);

        IssueType issueType = mutableIssue.getIssueType();

        Map<String, Object> velocityContext = new HashMap<String, Object>();
        velocityContext.put("issueType", issueType);
        // Requires the action to implement I18nHelper; any other action fails here with
        // ClassCastException.
        velocityContext.put("i18n", (I18nHelper)action);

        // getOption returns a primitive boolean that is boxed into the context, so the template
        // always receives true or false here.
        Boolean subtasksEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
        velocityContext.put("subtasksEnabled", subtasksEnabled);
        velocityContext.put("issueTypesJSONHtml", getIssueTypesJSONHtml());
        velocityContext.put("subtaskTypesJSONHtml", getSubtaskTypesJSONHtml());
        velocityContext.put("projectIssueMapJSONHtml", getProjectIssueMapJSONHtml());
        velocityContext.put("defaultIssueTypesJSONHtml", getDefaultIssueTypesJSONHtml());

        // The template is loaded from /templates/fields/ and its rendered output is returned as
        // the field HTML.
        String fieldHtml = velocityManager.getBody("/templates/fields/", "IssueTypeFieldWrapper.vm", velocityContext);
        return fieldHtml;
    }

    /**
     * The extra map argument is ignored, so both createHtml variants render the same output.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldlayoutitem, OperationContext operationcontext, Action action, Issue issue, Map map)
    {
        return getCreateHtml(fieldlayoutitem, operationcontext, action, issue);
    }

    /**
     * Builds a JSON array with id, translated name and icon URL for each issue type that is not a
     * sub-task; for example, with one standard type and one sub-task type, the array holds a
     * single object.
     */
    private String getIssueTypesJSONHtml(){
        JSONArray array = new JSONArray();
        try {
            Collection<IssueType> allIssueTypes = issueTypeManager.getIssueTypes();
            for (IssueType issueType : allIssueTypes) {
                if (issueType.isSubTask()) {
                    continue;
                }
                JSONObject issueTypeJSON = new JSONObject();
                issueTypeJSON.put("id", issueType.getId());
                issueTypeJSON.put("name", issueType.getNameTranslation());
                issueTypeJSON.put("icon", issueType.getIconUrl());

                array.put(issueTypeJSON);
            }
        }
        catch(JSONException ex) {
            // On failure the array keeps the objects added before the exception, so the template
            // may get a partial list rather than none.
            log.error("Exception while getting subtask issue types", ex);
        }

        return array.toString();
    }

    /**
     * The exact inverse filter of getIssueTypesJSONHtml: only sub-task types are kept, with the
     * same three properties.
     */
    private String getSubtaskTypesJSONHtml(){
        JSONArray array = new JSONArray();
        try {
            Collection<IssueType> allIssueTypes = issueTypeManager.getIssueTypes();
            for (IssueType issueType : allIssueTypes) {
                if (!issueType.isSubTask()) {
                    continue;
                }
                JSONObject issueTypeJSON = new JSONObject();
                issueTypeJSON.put("id", issueType.getId());
                issueTypeJSON.put("name", issueType.getNameTranslation());
                issueTypeJSON.put("icon", issueType.getIconUrl());

                array.put(issueTypeJSON);
            }
        }
        catch(JSONException ex) {
            log.error("Exception while getting subtask issue types", ex);
        }

        return array.toString();
    }

    /**
     * Maps each project id, as a string key, to an array of the issue type ids that project
     * offers; a project with types 1 and 3 yields an entry whose array is ["1","3"].
     */
    private String getProjectIssueMapJSONHtml(){
        JSONObject object = new JSONObject();
        try {
            List<Project> allProjects = projectManager.getProjectObjects();
            for (Project project : allProjects) {
                Collection<IssueType> issueTypesForProject = project.getIssueTypes();
                JSONArray array = new JSONArray();
                for(IssueType issueType : issueTypesForProject) {
                    array.put(issueType.getId());
                }
                // put replaces any earlier entry under the same key, and keys are strings because
                // JSON object keys must be.
                object.put(project.getId().toString(), array);
            }
        }
        catch (JSONException ex) {
            log.error("Exception while getting issue types for projects", ex);
        }

        return object.toString();
    }

    /**
     * Maps each project id to its default issue type id; projects without a default get no entry.
     */
    private String getDefaultIssueTypesJSONHtml() {
        JSONObject object = new JSONObject();

        try {
            List<Project> allProjects = projectManager.getProjectObjects();
            for (Project project : allProjects) {
                IssueType defaultIssueType = issueTypeSchemeManager.getDefaultIssueType(project);
                if(defaultIssueType != null) {
                    // append wraps the value in an array when the key is new, so each entry looks
                    // like "10000":["1"] rather than a bare id; the template has to read the first
                    // element.
                    object.append(project.getId().toString(), defaultIssueType.getId());
                }
            }
        }
        catch(JSONException ex) {
            log.error("Exception while getting default issue types", ex);
        }

        return object.toString();
    }
}
