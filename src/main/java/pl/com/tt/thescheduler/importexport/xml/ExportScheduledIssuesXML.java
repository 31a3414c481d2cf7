package pl.com.tt.thescheduler.importexport.xml;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.backup.ExportType;
import pl.com.tt.thescheduler.backup.model.BackupInformation;
import pl.com.tt.thescheduler.backup.model.FieldElement;
import pl.com.tt.thescheduler.backup.model.ObjectFactory;
import pl.com.tt.thescheduler.backup.model.ParamElement;
import pl.com.tt.thescheduler.backup.model.SISubtaskElement;
import pl.com.tt.thescheduler.backup.model.ScheduledIssueElement;
import pl.com.tt.thescheduler.backup.model.SharedSIElement;
import pl.com.tt.thescheduler.backup.model.TheSchedulerBackup;
import pl.com.tt.thescheduler.backup.model.TheSchedulerData;
import pl.com.tt.thescheduler.backup.model.TriggerElement;
import pl.com.tt.thescheduler.beans.ExportProjectsBean;
import pl.com.tt.thescheduler.beans.ExportXMLBean;
import pl.com.tt.thescheduler.core.ScheduledIssueValidationResult;
import pl.com.tt.thescheduler.model.AbstractScheduledIssue;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledJob;
import pl.com.tt.thescheduler.model.ScheduledJobShare;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.SharedGroup;
import pl.com.tt.thescheduler.model.SharedRole;
import pl.com.tt.thescheduler.model.SharedUser;
import pl.com.tt.thescheduler.model.Trigger;
import pl.com.tt.thescheduler.rest.exceptions.InternalServerErrorResponseException;
import pl.com.tt.thescheduler.service.ScheduledIssueService;
import pl.com.tt.thescheduler.service.ScheduledJobService;
import pl.com.tt.thescheduler.service.ValidationService;

/**
 * Spring component that holds no per-export state: each call to doExecute builds its own
 * ErrorCollection, ObjectFactory and element tree, so calls do not share data through fields.
 */
@Component
public class ExportScheduledIssuesXML {

    private static final Logger log = LoggerFactory.getLogger(ExportScheduledIssuesXML.class);

    private final ApplicationProperties applicationProperties;
    private final ProjectManager projectManager;
    private final PluginAccessor pluginAccessor;
    private final ProjectRoleManager projectRoleManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final ScheduledIssueService scheduledIssueService;
    private final ValidationService validationServiceNew;
    private final ScheduledJobService scheduledJobService;
    private final I18nHelper i18n;

    @Autowired
    public ExportScheduledIssuesXML(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport PluginAccessor pluginAccessor,
            @ComponentImport ProjectRoleManager projectRoleManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
            ScheduledIssueService scheduledIssueService,
            ValidationService validationServiceNew,
            ScheduledJobService scheduledJobService,
            I18nHelper i18n) {
        this.applicationProperties = applicationProperties;
        this.projectManager = projectManager;
        this.pluginAccessor = pluginAccessor;
        this.projectRoleManager = projectRoleManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.scheduledIssueService = scheduledIssueService;
        this.validationServiceNew = validationServiceNew;
        this.scheduledJobService = scheduledJobService;
        this.i18n = i18n;
    }

    /**
     * Returns the XML wrapped in an ExportXMLBean, or throws InternalServerErrorResponseException
     * when anything was added to the error collection. Errors come from export itself, for example
     * an empty result, or from any exception it throws.
     */
    public ExportXMLBean doExecute(ExportProjectsBean exportProjectsBean) {
        String xml = null;
        ErrorCollection errorCollection = new SimpleErrorCollection();

        // export writes its error messages into the same collection, so the hasAnyErrors check
        // below sees both its messages and the one added in the catch block.
        try {
            xml = export(errorCollection, exportProjectsBean);

        } catch (Exception e) {
            // The current timestamp is appended to the localized message, which lets a user report
            // match the log entry written on the next lines.
            String timestamp = new Timestamp(System.currentTimeMillis()).toString();

            String errorMessage = String.format("%s %s", i18n.getText("pl.com.tt.thescheduler.errors.export-internal.error"), timestamp);
            errorCollection.addErrorMessage(errorMessage);
            log.error("Error on export scheduled issue", e);
        }
        // An empty export reaches this check with xml set to "" and no exception thrown, yet it is
        // still turned into an error response here.
        if (errorCollection.hasAnyErrors()) {
            throw new InternalServerErrorResponseException(errorCollection);
        }
        ExportXMLBean exportXMLBean = new ExportXMLBean(xml);
        return exportXMLBean;
    }


    /**
     * Builds a name such as SchedulerExport_ followed by today's date in the logged-in user's ISO
     * 8601 date style and then .xml; it does not depend on the export contents.
     */
    public String getDefaultExportFilename() {
        String dateString = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE).format(new Date());
        String fileName = MessageFormat.format("SchedulerExport_{0}.xml", dateString);
        return fileName;
    }

    /**
     * Returns the marshalled XML. Returns "" after adding an error when no job survives filtering.
     * Throws when there is no logged-in user; the message is added to errorCollection before the
     * throw.
     */
    private String export(ErrorCollection errorCollection, ExportProjectsBean exportProjectsBean) throws Exception {

        // The whole export runs only for an authenticated user, whose name is recorded as the
        // backup creator.
        ApplicationUser backupCreatedBy = jiraAuthenticationContext.getLoggedInUser();
        String backupCreatedByName = null;
        String backupTime = null;

        if (backupCreatedBy != null) {
            backupCreatedByName = backupCreatedBy.getName();


            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), jiraAuthenticationContext.getLocale());
            // Stored as a human-readable date-time string, unlike the trigger dates further down,
            // which are written as epoch milliseconds.
            backupTime = DateFormat.getDateTimeInstance().format(calendar.getTime());

            // Fixed format version of the backup document, written next to the Jira and plugin
            // versions read at export time.
            String backupVersion = "2.0";
            String jiraVersion = applicationProperties.getString(APKeys.JIRA_VERSION);
            Plugin plugin = pluginAccessor.getPlugin("pl.com.tt.jira.plugin.theschedulerpro");
            PluginInformation pluginInformation = plugin.getPluginInformation();
            String pluginVersion = pluginInformation.getVersion();

            String exportType = getExportType(exportProjectsBean);

            ObjectFactory objectFactory = new ObjectFactory();

            BackupInformation backupInformation = objectFactory.createBackupInformation();
            backupInformation.setBackupCreator(backupCreatedByName);
            backupInformation.setBackupTime(backupTime);
            backupInformation.setBackupVersion(backupVersion);
            backupInformation.setJiraVersion(jiraVersion);
            backupInformation.setPluginVersion(pluginVersion);
            backupInformation.setExportType(exportType);

            // The list of selected project ids is recorded only when the export type string equals
            // ExportType.SELECTED's string form; otherwise the selectedProjects attribute stays
            // unset.
            if (ExportType.SELECTED.toString().equals(exportType)) {

                StringBuilder selectedProjectsSB = new StringBuilder();

                // The flag keeps a separator from being placed before the first id, so ids 10, 20
                // and 30 become "10, 20, 30".
                boolean started = false;
                for (Long selectedProject : exportProjectsBean.getProjectIdsList()) {
                    if (started) {
                        selectedProjectsSB.append(", ").append(selectedProject);
                    } else {
                        selectedProjectsSB.append(selectedProject);
                        started = true;
                    }

                }
                backupInformation.setSelectedProjects(selectedProjectsSB.toString());
            }

            // Depending on the export type, either every Jira project or only those in the bean's
            // id list are scanned.
            List<Project> projects = getProjects(exportProjectsBean.getProjectIdsList(), exportType);

            TheSchedulerData tsData = objectFactory.createTheSchedulerData();

            List<ScheduledIssueElement> siElements = tsData.getScheduledIssueElement();

            // These counters are written to the backup information only when the matching skip
            // option is on, so a reader can see how many jobs were left out and why.
            int disabledAmount = 0;
            int invalidAmount = 0;

            for (Project project : projects) {
                Long projectId = project.getId();
                List<ScheduledJob> scheduledJobs = scheduledJobService.readAllForProject(projectId);

                for (ScheduledJob scheduledJob : scheduledJobs) {
                    // True means the job will be exported; each skip rule that applies sets it to
                    // false.
                    boolean projectValid = true;
                    // Validation runs only when invalid jobs are to be skipped; with the option
                    // off, invalid jobs are exported as they are and are not counted.
                    if (exportProjectsBean.isSkipInvalid()) {
                        ScheduledIssueValidationResult validationResult = validationServiceNew.validateScheduledJob(scheduledJob);
                        if (!validationResult.isValid()) {
                            projectValid = false;
                            invalidAmount++;
                        }
                    }
                    // a job already skipped as invalid is not counted as disabled
                    if (projectValid && exportProjectsBean.isSkipDisabled() && scheduledJob.getDisabled()) {
                        projectValid = false;
                        disabledAmount++;
                    }
                    // Job-level data (name, creator, description, project, triggers and sharing)
                    // is written even when the job has no scheduled issue.
                    if (projectValid) {
                        ScheduledIssueElement siElement = objectFactory.createScheduledIssueElement();

                        siElement.setName(scheduledJob.getName());
                        siElement.setCreatedBy(scheduledJob.getCreatedBy());
                        siElement.setDescription(scheduledJob.getDescription());
                        siElement.setProjectId(scheduledJob.getProjectId());

                        List<TriggerElement> triggerElements = siElement.getTriggerElement();
                        List<Trigger> triggers = scheduledJob.getTriggers();
                        for (Trigger trigger : triggers) {
                            TriggerElement triggerElement = createTriggerElement(objectFactory, trigger);
                            triggerElements.add(triggerElement);
                        }

                        // Issue type, flags, fields, params and subtasks come from the scheduled
                        // issue, so a job without one produces an element without them. Its
                        // disabled flag is not written either, because setDisabled is called only
                        // inside this branch.
                        AbstractScheduledIssue scheduledIssue = scheduledJob.getScheduledIssue();
                        if (scheduledIssue != null) {
                            siElement.setIssueTypeId(scheduledIssue.getIssueTypeId());
                            siElement.setDisabled(scheduledJob.getDisabled());
                            siElement.setIncreasePriority(scheduledIssue.isIncreasePriority());
                            siElement.setCreateWhenResolution(scheduledIssue.getCreateWhenResolution());
                            siElement.setCreateWhenPriorityHasMaxValue(scheduledIssue.getCreateWhenPriorityHasMaxValue());
                            // Stored as the enum's ordinal, so changing the order of that enum's
                            // constants would change how existing backup files are read back.
                            siElement.setCreateLinked(scheduledIssue.getCreateLinked().ordinal());
                            siElement.setIssueLinkTypeId(scheduledIssue.getIssueLinkTypeId());

                            // A job whose issue is itself a subtask only records its parent issue,
                            // when one is set; its own subtask list is exported only for issues
                            // that are not ScheduledSubtask.
                            if (scheduledIssue instanceof ScheduledSubtask) {
                                siElement.setCreateAsSubtask(true);
                                if (((ScheduledSubtask) scheduledIssue).getParentIssueId() != null) {
                                    siElement.setParentIssueId(((ScheduledSubtask) scheduledIssue).getParentIssueId());
                                }
                            } else {
                                siElement.setCreateAsSubtask(false);
                                List<SISubtask> subtasks = scheduledJob.getSubtasks();
                                if (subtasks != null) {
                                    // Sorts the list returned by getSubtasks in place, using
                                    // SISubtask's natural ordering, so the subtask elements are
                                    // written in that order.
                                    Collections.sort(subtasks);
                                    for (SISubtask subtask : subtasks) {
                                        SISubtaskElement siSubtaskElement = objectFactory.createSISubtaskElement();
                                        // Subtask elements take the job's project id, not a value
                                        // stored on the subtask.
                                        siSubtaskElement.setProjectId(scheduledJob.getProjectId());
                                        siSubtaskElement.setIssueTypeId(subtask.getIssueTypeId());

                                        for (List<Param> paramLisr : subtask.getParams().values()) {
                                            for (Param param : paramLisr) {
                                                // Each param is passed through getParamithUserKeys
                                                // first, and the object it returns, not the
                                                // original, is what gets written.
                                                param = scheduledIssueService.getParamithUserKeys(param);
                                                ParamElement paramElement = createParamElement(objectFactory, param);
                                                siSubtaskElement.getParamElement().add(paramElement);
                                            }
                                        }

                                        // Only each field's name and class name are exported,
                                        // through createFieldElement.
                                        for (Field field : subtask.getFields().values()) {
                                            FieldElement fieldElement = createFieldElement(objectFactory, field);
                                            siSubtaskElement.getFieldElement().add(fieldElement);
                                        }
                                        siElement.getSISubtaskElement().add(siSubtaskElement);
                                    }
                                }
                            }

                            // The issue's own fields and params are appended after any subtask
                            // elements have been added to siElement.
                            List<FieldElement> fieldElements = siElement.getFieldElement();
                            for (Field field : scheduledIssue.getFields().values()) {
                                FieldElement fieldElement = createFieldElement(objectFactory, field);
                                fieldElements.add(fieldElement);
                            }

                            List<ParamElement> paramElements = siElement.getParamElement();
                            for (List<Param> paramList : scheduledIssue.getParams().values()) {
                                for (Param param : paramList) {
                                    param = scheduledIssueService.getParamithUserKeys(param);
                                    ParamElement paramElement = createParamElement(objectFactory, param);
                                    paramElements.add(paramElement);
                                }
                            }
                        }

                        SharedSIElement sharedSIElement = objectFactory.createSharedSIElement();
                        ScheduledJobShare sharedSI = scheduledJob.getShare();

                        // A job with no share record gets a new default ScheduledJobShare, so
                        // every exported job carries a sharing element, with values taken from
                        // that object's defaults.
                        if (sharedSI == null) {
                            sharedSI = new ScheduledJobShare();
                        }
                        sharedSIElement.setSharedToEveryone(sharedSI.isEveryone());
                        sharedSIElement.setSharedToLead(sharedSI.isLead());

                        // Groups, users and roles are each flattened into a single ", "-joined
                        // string by the helpers below.
                        String sharedGroupsString = getSharedGroupsString(sharedSI);
                        sharedSIElement.setSharedGroups(sharedGroupsString);

                        String sharedUsersString = getSharedUsersString(sharedSI);
                        sharedSIElement.setSharedUsers(sharedUsersString);

                        String sharedRolesString = getSharedRolesString(sharedSI);
                        sharedSIElement.setSharedRoles(sharedRolesString);

                        siElement.setSharedSIElement(sharedSIElement);

                        siElements.add(siElement);
                    }
                }
            }
            // When projects or filters leave nothing to export, no XML is produced; the error
            // added here makes doExecute reject the call.
            if (siElements.isEmpty()) {
                errorCollection.addErrorMessage(i18n.getText("pl.com.tt.thescheduler.errors.export-empty"));
                return "";
            }
            // The skip flags are written in every case, but the counts only when their flag is on.
            backupInformation.setSkipDisabled(exportProjectsBean.isSkipDisabled());
            backupInformation.setSkipInvalid(exportProjectsBean.isSkipInvalid());
            if (exportProjectsBean.isSkipDisabled()) {
                backupInformation.setDisabledAmount(disabledAmount);
            }
            if (exportProjectsBean.isSkipInvalid()) {
                backupInformation.setInvalidAmount(invalidAmount);
            }
            TheSchedulerBackup backup = objectFactory.createTheSchedulerBackup();
            backup.setBackupInformation(backupInformation);
            backup.setTheSchedulerData(tsData);

            // The XSD is loaded from the plugin's resources and attached to the marshaller, so the
            // JAXB tree is checked against it during marshalling.
            InputStream xmlSchemaStream = pluginAccessor.getDynamicResourceAsStream("export/schema/ExportSchema.xsd");

            // Passing ObjectFactory's class loader lets JAXB load the model package's classes from
            // the plugin's own class path.
            JAXBContext jaxbContext = JAXBContext.newInstance("pl.com.tt.thescheduler.backup.model", ObjectFactory.class.getClassLoader());
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = schemaFactory.newSchema(new StreamSource(xmlSchemaStream));

            Marshaller marshaller = jaxbContext.createMarshaller();
            // When a schema is set, marshal reports content that fails validation by throwing;
            // doExecute turns that into the internal-error response.
            marshaller.setSchema(schema);

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

            StringWriter stringWriter = new StringWriter();

            // A StringWriter keeps the whole document in memory; the UTF-8 setting only affects
            // the encoding declared in the XML header.
            marshaller.marshal(backup, stringWriter);

            return stringWriter.toString();
        } else {
            // The message is added before the throw, so the collection holds it whether the
            // exception propagates directly or is caught by doExecute.
            errorCollection.addErrorMessage("Cannot determine a valid user.");
            throw new InternalServerErrorResponseException(errorCollection);
        }
    }

    /**
     * Copies only the field's name and class name; no field value is part of the element.
     */
    private FieldElement createFieldElement(ObjectFactory objectFactory, Field field) {
        FieldElement fieldElement = objectFactory.createFieldElement();
        fieldElement.setFieldName(field.getFieldName());
        fieldElement.setFieldClassName(field.getFieldClassName());
        return fieldElement;
    }

    /**
     * A null param value is written as an empty string, so the element always carries a value.
     */
    private ParamElement createParamElement(ObjectFactory objectFactory, Param param) {
        ParamElement paramElement = objectFactory.createParamElement();
        paramElement.setParamName(param.getParamName());
        if (param.getParamValue() == null) {
            paramElement.setParamValue("");
        } else {
            paramElement.setParamValue(param.getParamValue());
        }
        return paramElement;
    }

    /**
     * Converts one trigger. Enum-typed values are written as their toString form, or null when
     * missing, and the time zone is written by its ID.
     */
    private TriggerElement createTriggerElement(ObjectFactory objectFactory, Trigger trigger) {
        TriggerElement triggerElement = objectFactory.createTriggerElement();
        triggerElement.setTriggerType(trigger.getTriggerType() != null ? trigger.getTriggerType().toString() : null);
        triggerElement.setCronExpression(trigger.getCronExpression());
        triggerElement.setTimeZoneId(trigger.getTimeZone().getID());
        triggerElement.setIntervalType(trigger.getIntervalType() != null ? trigger.getIntervalType().toString() : null);
        triggerElement.setIntervalDivider(trigger.getIntervalDivider());

        // Execution, start and end dates are optional; each one present is written as epoch
        // milliseconds, and a missing one leaves its attribute unset.
        Timestamp executionDate = trigger.getExecutionDate();
        if (executionDate != null) {
            triggerElement.setExecutionDate(executionDate.getTime());
        }

        Timestamp startDate = trigger.getStartDate();
        if (startDate != null) {
            triggerElement.setStartDate(startDate.getTime());
        }

        Timestamp endDate = trigger.getEndDate();
        if (endDate != null) {
            triggerElement.setEndDate(endDate.getTime());
        }

        // Workflow-trigger settings are copied as they are, whatever the trigger type.
        triggerElement.setWorkflowTriggerIssueTypeId(trigger.getWorkflowTriggerIssueTypeId());
        triggerElement.setExecuteOnAllSourceStatuses(trigger.getExecuteOnAllSourceStatuses());
        triggerElement.setSourceStatusId(trigger.getSourceStatusId());
        triggerElement.setExecuteOnAllTargetStatuses(trigger.getExecuteOnAllTargetStatuses());
        triggerElement.setTargetStatusId(trigger.getTargetStatusId());
        triggerElement.setSkipScheduledExecutionAfterManual(trigger.isSkipScheduledExecutionAfterManual());

        return triggerElement;
    }

    /**
     * Role ids are resolved to project role names through ProjectRoleManager. Ids whose lookup
     * returns null are dropped, so the string may list fewer roles than the share holds, and an
     * empty share gives "".
     */
    private String getSharedRolesString(ScheduledJobShare sharedSI) {
        String sharedRolesString = sharedSI.getRoles()
                .stream()
                .map(SharedRole::getRoleId)
                .map(projectRoleManager::getProjectRole)
                .filter(Objects::nonNull)
                .map(ProjectRole::getName)
                .collect(Collectors.joining(", "));
        return sharedRolesString;
    }

    /**
     * Writes user keys rather than display names, joined with ", ".
     */
    private String getSharedUsersString(ScheduledJobShare sharedSI) {
        String sharedUsersString = sharedSI.getUsers()
                .stream()
                .map(SharedUser::getUserKey)
                .collect(Collectors.joining(", "));
        return sharedUsersString;
    }

    /**
     * Group names joined with ", ", for example groups a and b become "a, b"; no groups give "".
     */
    private String getSharedGroupsString(ScheduledJobShare sharedSI) {
        String sharedGroupsString = sharedSI.getGroups()
                .stream()
                .map(SharedGroup::getGroupName)
                .collect(Collectors.joining(", "));
        return sharedGroupsString;
    }

    /**
     * Maps the bean's exportAll flag to the literal type strings "all" or "selected", which are
     * stored in the backup and compared with ExportType values elsewhere in this class.
     */
    private String getExportType(ExportProjectsBean exportProjectsBean) {
        return exportProjectsBean.isExportAll() ? "all" : "selected";
    }

    /**
     * For "all", the id list is ignored and every project from ProjectManager is returned;
     * otherwise each id is looked up in order, and the resulting list keeps the same length and
     * order as the ids.
     */
    private List<Project> getProjects(List<Long> projectIdsList, String exportType) {
        if (ExportType.ALL.toString().equals(exportType)) {
            return projectManager.getProjects();
        }
        List<Project> projectList = projectIdsList.stream().map(id -> projectManager.getProjectObj(id)).collect(Collectors.toList());
        return projectList;
    }
}
