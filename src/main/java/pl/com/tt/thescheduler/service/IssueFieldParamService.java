package pl.com.tt.thescheduler.service;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.PrioritySystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.ScheduledJob;

@Scanned
@Component
public class IssueFieldParamService {

    /**
     * java.time months run 1 to 12 while the month message keys run 0 to 11, so 1 is subtracted;
     * for example March (3) reads key months.2.
     */
    private static final int MONTH_VALUE_OFFSET = 1;
    /**
     * Fields are stored as String arrays; only the first element is used.
     */
    private static final int SINGLE_PARAMETER_INDEX = 0;
    private static final String ASSIGNEE_KEY = "assignee";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PRIORITY_KEY = "priority";
    private static final String REPORTER_KEY = "reporter";
    private static final String SECURITY_KEY = "security";
    private static final String SUMMARY_KEY = "summary";

    private final I18nHelper i18nHelper;
    private final IssueFactory issueFactory;
    private final UserManager userManager;
    private final FieldManager fieldManager;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final TimeZoneManager timeZoneManager;

    @Autowired
    public IssueFieldParamService(
            I18nHelper i18nHelper,
            @ComponentImport IssueFactory issueFactory,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport IssueLinkTypeManager issueLinkTypeManager,
            @ComponentImport IssueSecurityLevelManager issueSecurityLevelManager,
            @ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
            @ComponentImport TimeZoneManager timeZoneManager
    ) {
        this.i18nHelper = i18nHelper;
        this.issueFactory = issueFactory;
        this.constantsManager = constantsManager;
        this.fieldManager = fieldManager;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.timeZoneManager = timeZoneManager;
    }


    /**
     * Get summary field from raw AbstractIssue
     *
     * @param abstractIssue raw issue to retrieve string value from
     *
     * @return basic String value of handled issue field
     */
    public String getSummary(AbstractIssue abstractIssue) {
        // Runs the stored params through the system field's own parsing so the value matches what
        // the field would take from a form.
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        Map<String, Object> fieldValuesHolder = new HashMap<>();

        SummarySystemField summarySystemField = (SummarySystemField) fieldManager.getOrderableField(SUMMARY_KEY);

        summarySystemField.populateFromParams(fieldValuesHolder, paramsMap);
        return (String) summarySystemField.getValueFromParams(fieldValuesHolder);
    }

    /**
     * Get description field from raw AbstractIssue
     *
     * @param abstractIssue raw issue to retrieve string value from
     *
     * @return basic String value of handled issue field
     */
    public String getDescription(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        Map<String, Object> fieldValuesHolder = new HashMap<>();

        DescriptionSystemField descriptionSystemField = (DescriptionSystemField) fieldManager.getOrderableField(DESCRIPTION_KEY);

        descriptionSystemField.populateFromParams(fieldValuesHolder, paramsMap);
        return (String) descriptionSystemField.getValueFromParams(fieldValuesHolder);
    }

    /**
     * Get name of project by project id
     *
     * @param projectId id of project
     *
     * @return name of project or null if project is not found
     */
    public String getProjectName(Long projectId) {
        String projectName = null;
        Project project = projectManager.getProjectObj(projectId);
        if (project != null) {
            projectName = project.getName();
        }
        return projectName;
    }

    /**
     * Get Key of project by project id
     *
     * @param projectId id of project
     *
     * @return key of project or null if project is not found
     */
    public String getProjectKey(Long projectId) {
        String projectKey = null;
        Project project = projectManager.getProjectObj(projectId);
        if (project != null) {
            projectKey = project.getKey();
        }
        return projectKey;
    }

    /**
     * Get priority field from raw AbstractIssue
     *
     * @param abstractIssue raw issue which holds priority field to retrieve
     *
     * @return Priority object based on raw AbstractIssue params or null
     */
    public Priority getPriority(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        Map<String, Object> fieldValuesHolder = new HashMap<>();

        // A blank issue is built only so the priority field can resolve its id into a Priority
        // object through updateIssue.
        MutableIssue issue = this.issueFactory.getIssue();
        PrioritySystemField prioritySystemField = (PrioritySystemField) fieldManager.getOrderableField(PRIORITY_KEY);

        prioritySystemField.populateFromParams(fieldValuesHolder, paramsMap);
        // Null is passed as the field layout item; the priority is read back from the blank issue
        // below.
        prioritySystemField.updateIssue(null, issue, fieldValuesHolder);

        if (issue.getPriority() != null)
            return issue.getPriority();
        else return null;
    }
    /**
     * Get reporter field from raw AbstractIssue
     *
     * @param abstractIssue raw issue which holds reporter field to retrieve
     *
     * @return  ApplicationUser object specified as reporter of scheduled issues based on raw AbstractIssue params or null
     */
    public ApplicationUser getReporter(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        String[] reporterArray = paramsMap.get(REPORTER_KEY);
        // Checks both a missing key and an empty array before reading element 0.
        if (reporterArray != null && reporterArray.length >= 1) {
            String reporterName = reporterArray[SINGLE_PARAMETER_INDEX];
            // Resolves by user name, not key; null when no such user exists.
            return userManager.getUserByName(reporterName);
        }
        return null;
    }

    /**
     * Get display name of the reporter from raw AbstractIssue
     *
     * @param abstractIssue raw issue which holds reporter field to retrieve
     *
     * @return  display name of the reporter of scheduled issues based on raw AbstractIssue params, or empty
     */
    public Optional<String> getReporterDisplayName(AbstractIssue abstractIssue) {
        ApplicationUser reporter = getReporter(abstractIssue);
        return getUserDisplayName(reporter);
    }

    /**
     * Get assignee field from raw AbstractIssue
     *
     * @param abstractIssue raw issue which holds assignee field to retrieve
     *
     * @return  ApplicationUser object specified as assignee of scheduled issues based on raw AbstractIssue params or null
     */
    public ApplicationUser getAssignee(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        // Only the key is checked here, so an empty array throws ArrayIndexOutOfBoundsException.
        if (paramsMap.get(ASSIGNEE_KEY) != null) {
            String assigneeName = paramsMap.get(ASSIGNEE_KEY)[0];
            return userManager.getUserByName(assigneeName);
        }
        return null;
    }

    public String getAssigneeName(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        if (paramsMap.get(ASSIGNEE_KEY) != null) {
            return paramsMap.get(ASSIGNEE_KEY)[0];
        }
        return null;
    }
    /**
     * Get display name of the assignee from raw AbstractIssue
     *
     * @param abstractIssue raw issue which holds assignee field to retrieve
     *
     * @return  display name of the assignee of scheduled issues based on raw AbstractIssue params, or empty
     */
    public Optional<String> getAssigneeDisplayName(AbstractIssue abstractIssue) {
        ApplicationUser assignee = getAssignee(abstractIssue);
        return getUserDisplayName(assignee);
    }


    /**
     * Get name of priority from raw AbstractIssue which holds it
     *
     * @param abstractIssue raw issue which holds priority field to retrieve
     *
     * @return translated name of the priority or null
     */
    public String getPriorityName(AbstractIssue abstractIssue) {
        Priority priority = getPriority(abstractIssue);
        if (priority != null) {
            return priority.getNameTranslation();
        } else {
            return null;
        }
    }

    /**
     * Get URL of priority icon from raw AbstractIssue which holds it
     *
     * @param abstractIssue raw issue which holds priority icon url to retrieve
     *
     * @return URL of the priority icon or null
     */
    public String getPriorityIcon(AbstractIssue abstractIssue) {
        Priority priority = getPriority(abstractIssue);
        if (priority != null) {
            return priority.getCompleteIconUrl();
        } else {
            return null;
        }
    }

    /**
     * Get Name of issue type from raw AbstractIssue which holds it
     *
     * @param abstractIssue raw issue which holds issue type name to retrieve
     *
     * @return translated name of the issue type or null
     */
    public String getIssueTypeName(AbstractIssue abstractIssue) {
        String issueTypeName = null;
        // Throws NullPointerException if the issue has no issue type id.
        IssueType issueType = constantsManager.getIssueType(abstractIssue.getIssueTypeId().toString());
        if (issueType != null) {
            issueTypeName = issueType.getNameTranslation();
        }
        return issueTypeName;
    }

    /**
     * Get URL of issue type icon from raw AbstractIssue which holds it
     *
     * @param abstractIssue raw issue which holds issue type icon url to retrieve
     *
     * @return URL of the issue type icon or null
     */
    public String getIssueTypeIcon(AbstractIssue abstractIssue) {
        String issueTypeIcon = null;
        IssueType issueType = constantsManager.getIssueType(abstractIssue.getIssueTypeId().toString());
        if (issueType != null) {
            issueTypeIcon = issueType.getCompleteIconUrl();
        }
        return issueTypeIcon;
    }

    /**
     * Get IssueLinkType object which contains type of issue link between scheduled issues and origin issue
     *
     * @param type id of link type between scheduled issues and origin issue
     *
     * @return IssueLinkType object or null if type is null
     */
    public IssueLinkType getIssueLinkType(Long type) {
        // A null type returns null without asking the link type manager.
        if (type != null) {
            return this.issueLinkTypeManager.getIssueLinkType(type);
        } else
            return null;
    }

    public String getIssueLinkTypeName(Long type) {
        // Unlike the other lookups, a missing link type gives an empty string rather than null.
        String issueLinkTypeName = "";
        IssueLinkType issueLinkType = getIssueLinkType(type);
        if (issueLinkType != null) {
            issueLinkTypeName = issueLinkType.getName();
        }
        return issueLinkTypeName;
    }


    public IssueSecurityLevel getIssueSecurityLevel(AbstractIssue abstractIssue) {
        Map<String, String[]> paramsMap = abstractIssue.getParamsAsStringArray();
        // The first value must parse as a long, or NumberFormatException is thrown; an empty array
        // throws ArrayIndexOutOfBoundsException.
        if (paramsMap.containsKey(SECURITY_KEY)) {
            return issueSecurityLevelManager.getSecurityLevel(Long.parseLong(paramsMap.get(SECURITY_KEY)[0]));
        } else {
            return null;
        }
    }

    public String getDateFormatted(Date date) {
        // Formats in the logged-in user's locale and date picker style; no zone is set here,
        // unlike the two methods below.
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter()
                .forLoggedInUser()
                .withStyle(DateTimeStyle.DATE_PICKER);


        String dateFormatted = dateTimeFormatter.format(date);
        return dateFormatted;
    }

    public String getDateTimeFormattedInTimeZoneForLoggedInUser(Date date) {
        return getDateTimeFormatted(date, timeZoneManager.getLoggedInUserTimeZone());
    }

    public String getDateTimeFormatted(Date date, TimeZone timeZone) {
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter()
                .forLoggedInUser()
                .withZone(timeZone)
                .withStyle(DateTimeStyle.DATE_TIME_PICKER);

        String dateFormatted = dateTimeFormatter.format(date);
        return dateFormatted;
    }

    public String getTimeFormattedInTimeZoneForLoggedInUser(Date date) {
        return getTimeFormatted(date, timeZoneManager.getLoggedInUserTimeZone());
    }

    public String getTimeFormatted(Date date, TimeZone timeZone) {
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter()
                .forLoggedInUser()
                .withZone(timeZone)
                .withStyle(DateTimeStyle.TIME);

        return dateTimeFormatter.format(date);
    }

    public String getDayOfWeekNameForLoggedInUser(Timestamp date) {
        // Uses ISO numbering, Monday 1 to Sunday 7, taken from the timestamp's local date-time in
        // the JVM default zone.
        int dayOfWeek = date.toLocalDateTime().getDayOfWeek().getValue();
        switch (dayOfWeek) {
            case 1:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.1");
            case 2:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.2");
            case 3:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.3");
            case 4:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.4");
            case 5:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.5");
            case 6:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.6");
            // The day message keys put Sunday at 0, so ISO day 7 maps to key days.0 while 1 to 6
            // map directly.
            case 7:
                return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.days.0");
            default:
                // Unreachable with ISO values, which are always 1 to 7.
                throw new RuntimeException("day of week cannot have different numerical value from 1-7");
        }
    }

    public String getMonthNameForLoggedInUser(Timestamp date) {
        // Taken from the timestamp's local date-time, which uses the JVM default zone and not the
        // user's zone.
        int monthOfYear = date.toLocalDateTime().getMonthValue();
        return i18nHelper.getText("pl.com.tt.thescheduler.variables.calendar.months." + (monthOfYear-MONTH_VALUE_OFFSET));
    }

    public boolean isScheduledJobCreator(ApplicationUser user, ScheduledJob scheduledJob) {
        // A null user or a user without a key is never counted as the creator; a null createdBy
        // simply does not match.
        if (user != null && user.getKey() != null) return user.getKey().equals(scheduledJob.getCreatedBy());
        else return false;
    }

    public ApplicationUser getSJCreator(ScheduledJob scheduledJob) {
        String creatorKey = scheduledJob.getCreatedBy();
        // A job with no creator key gives null without asking the user manager.
        if (creatorKey != null) {
            return userManager.getUserByKey(creatorKey);
        }
        return null;
    }

    public ApplicationUser getSJModifier(ScheduledJob scheduledJob) {
        String creatorKey = scheduledJob.getModifiedBy();
        // Unlike getSJCreator, a null modifiedBy is passed straight to the user manager.
        return userManager.getUserByKey(creatorKey);
    }

    public Optional<String> getUserDisplayName(@Nullable ApplicationUser user) {
        // Empty both for a null user and for a user whose display name is null.
        return user != null ? Optional.ofNullable(user.getDisplayName()) : Optional.empty();
    }
}
