/*
 * Reads and writes the scheduler's settings at three levels: global values in plugin settings,
 * per-project entity properties and per-user entity properties. Global integers are stored as
 * decimal strings, while each global boolean is stored as a Properties object holding a value
 * string and an editable string under fixed keys. A project boolean is resolved through its global
 * counterpart: when the global flag is editable, the project's own stored value (or its default)
 * is returned, otherwise the global value is. Project and user writes go through
 * validate-then-apply calls on Jira's property services and are skipped without error when
 * validation fails. Bulk helpers copy a bean's fields into these setters, reset settings to
 * defaults, or copy global values onto one project.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityPropertyService.DeletePropertyValidationResult;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyInput;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.entity.property.EntityPropertyService.SetPropertyValidationResult;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.GlobalPropertiesBean;
import pl.com.tt.thescheduler.beans.ProjectPropertiesBean;
import pl.com.tt.thescheduler.compatibility.jira7jira8.PropertyResultWrapper;

@Component
public class JiraPropertyServiceImpl implements JiraPropertyService {

    /**
     * Keys inside the Properties object stored for each global boolean; both getters and both
     * global boolean setters must use the same pair, or stored flags read back as false.
     */
    private final String PROPERTY_VALUE_KEY = "value";
    private final String PROPERTY_EDIT_KEY = "editable";
    /**
     * Supplies the user on whose behalf project and user properties are read, validated and
     * written, except in the column methods that take an explicit user.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectPropertyService projectPropertyService;
    private final UserPropertyService userPropertyService;
    private final ProjectManager projectManager;
    private final IssueLinkManager issueLinkManager;

    /**
     * Jira host services are injected once at construction and kept in final fields; the class
     * holds no other mutable state.
     */
    @Autowired
    public JiraPropertyServiceImpl(@com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                   @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                   @ComponentImport ProjectPropertyService projectPropertyService,
                                   @ComponentImport UserPropertyService userPropertyService,
                                   @ComponentImport ProjectManager projectManager,
                                   @ComponentImport IssueLinkManager issueLinkManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectPropertyService = projectPropertyService;
        this.userPropertyService = userPropertyService;
        this.projectManager = projectManager;
        this.issueLinkManager = issueLinkManager;
    }

    /**
     * Migrates values under older keys first, so the read below sees a value stored only under an
     * outdated key.
     */
    @Override
    public boolean getProjectBooleanProperty(Long projectId, ProjectBooleanProperty projectBooleanProperty) {
        if (projectOldPropertyKeysByCurrentPropertyKeys.containsKey(projectBooleanProperty.getPropertyKey()))
            updateProjectProperty(projectId, projectBooleanProperty);
        // Example: if the global flag's stored editable is "false", the project's own value is
        // ignored and the global value is returned even if the project stores "true".
        GlobalBooleanProperty globalBooleanProperty = projectBooleanProperty.getGlobalBooleanProperty();
        return isGlobalBooleanPropertyEditable(globalBooleanProperty) ?
                getProjectBooleanPropertyWithoutGlobalProperty(projectId, projectBooleanProperty) :
                getGlobalBooleanPropertyValue(globalBooleanProperty);
    }

    /**
     * Reads only the project-level value, falling back to the enum's default when the project has
     * no stored property; Boolean.valueOf yields true only for "true" in any case, so any other
     * stored text counts as false.
     */
    private boolean getProjectBooleanPropertyWithoutGlobalProperty(Long projectId, ProjectBooleanProperty property) {
        PropertyResult propertyResult = projectPropertyService.getProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, property.getPropertyKey());
        PropertyResultWrapper propertyResultWrapper = new PropertyResultWrapper(propertyResult);
        if (propertyResultWrapper.getEntityProperty().isDefined())
            return Boolean.valueOf(propertyResultWrapper.getEntityProperty().get().getValue());
        else
            return property.isDefaultValue();
    }

    /**
     * The boolean is stored as the text "true" or "false" under the property key; a failed
     * validation leaves the previous stored value in place.
     */
    @Override
    public void setProjectBooleanProperty(boolean value, Long projectId, ProjectBooleanProperty property) {
        PropertyInput propertyInput = new PropertyInput(String.valueOf(value), property.getPropertyKey());
        SetPropertyValidationResult validationResult = projectPropertyService.validateSetProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, propertyInput);
        if (validationResult.isValid())
            projectPropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
    }

    /**
     * Returns empty when nothing is stored; a stored value that is not a plain decimal integer
     * makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    public Optional<Integer> getProjectIntegerProperty(Long projectId, ProjectIntegerProperty property) {
        PropertyResult propertyResult = projectPropertyService.getProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, property.getPropertyKey());
        PropertyResultWrapper propertyResultWrapper = new PropertyResultWrapper(propertyResult);
        if (propertyResultWrapper.getEntityProperty().isDefined())
            return Optional.of(Integer.valueOf(propertyResultWrapper.getEntityProperty().get().getValue()));
        else
            return Optional.empty();
    }

    /**
     * An empty Optional deletes the project property instead of writing, so a later read returns
     * empty again.
     */
    @Override
    public void setProjectIntegerProperty(Optional<Integer> value, Long projectId, ProjectIntegerProperty property) {
        if (value.isPresent()) {
            PropertyInput propertyInput = new PropertyInput(String.valueOf(value.get()), property.getPropertyKey());
            SetPropertyValidationResult validationResult = projectPropertyService.validateSetProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, propertyInput);
            if (validationResult.isValid())
                projectPropertyService.setProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
        } else {
            DeletePropertyValidationResult validationResult = projectPropertyService.validateDeleteProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, property.getPropertyKey());
            if (validationResult.isValid())
                projectPropertyService.deleteProperty(jiraAuthenticationContext.getLoggedInUser(), validationResult);
        }
    }

    /**
     * Unlike the project variant, an absent stored value falls back to the property's default,
     * which may itself be null and then yields an empty Optional.
     */
    @Override
    public Optional<Integer> getGlobalIntegerProperty(GlobalIntegerProperty property) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Global integers are written as strings by setGlobalIntegerProperty, so the stored object
        // is cast to String here.
        String stringValue = (String) pluginSettings.get(property.getPropertyKey());
        if (Objects.nonNull(stringValue))
            return Optional.of(Integer.valueOf(stringValue));
        else
            return Optional.ofNullable(property.getDefaultValue());
    }

    /**
     * Removing the key on an empty Optional makes later reads return the property's default rather
     * than an empty result.
     */
    @Override
    public void setGlobalIntegerProperty(Optional<Integer> value, GlobalIntegerProperty property) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        if (value.isPresent())
            pluginSettings.put(property.getPropertyKey(), String.valueOf(value.get()));
        else
            pluginSettings.remove(property.getPropertyKey());
    }

    /**
     * When nothing is stored, the enum's own editable flag decides; when a Properties object is
     * stored but lacks the editable key, Boolean.valueOf(null) gives false.
     */
    @Override
    public boolean isGlobalBooleanPropertyEditable(GlobalBooleanProperty property) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Global booleans are stored as Properties objects by the setters below, so the stored
        // object is cast to Properties.
        Properties stringValue = (Properties) pluginSettings.get(property.getPropertyKey());
        if (Objects.nonNull(stringValue))
            return Boolean.valueOf(stringValue.getProperty(PROPERTY_EDIT_KEY));
        else
            return property.isEditable();
    }

    /**
     * Same lookup as the editable check but reading the value key; stored text other than "true"
     * (ignoring case) reads as false.
     */
    @Override
    public boolean getGlobalBooleanPropertyValue(GlobalBooleanProperty property) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Properties stringValue = (Properties) pluginSettings.get(property.getPropertyKey());
        if (Objects.nonNull(stringValue))
            return Boolean.valueOf(stringValue.getProperty(PROPERTY_VALUE_KEY));
        else
            return property.isDefaultValue();
    }

    /**
     * Replaces the whole stored Properties object, so both the value and the editable flag are
     * overwritten together.
     */
    @Override
    public void setGlobalBooleanProperty(boolean value, boolean editable, GlobalBooleanProperty property) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Properties properties = new Properties();
        properties.put(PROPERTY_VALUE_KEY, String.valueOf(value));
        properties.put(PROPERTY_EDIT_KEY, String.valueOf(editable));
        pluginSettings.put(property.getPropertyKey(), properties);
    }

    /**
     * Writes "value" and keeps the stored "editable" flag, or the default one when none is stored.
     */
    @Override
    public void setGlobalBooleanProperty(GlobalBooleanProperty property, boolean value) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Properties properties = new Properties();
        properties.put(PROPERTY_VALUE_KEY, String.valueOf(value));
        // The editable flag is read before the put below replaces the stored object, which is how
        // the earlier flag survives the overwrite.
        properties.put(PROPERTY_EDIT_KEY, String.valueOf(isGlobalBooleanPropertyEditable(property)));
        pluginSettings.put(property.getPropertyKey(), properties);
    }

    // Moves values stored under older keys to the current key, storing the negated old value
    private void updateProjectProperty(Long projectId, ProjectBooleanProperty property) {
       // For each older key mapped to the current one: if a value is stored there, it is deleted
       // and its negation is written under the current key. Example: an old key holding "true"
       // becomes "false" under the current key. If several older keys hold values, the last one
       // processed determines the result; once deletion succeeds, later calls find nothing to
       // migrate.
       projectOldPropertyKeysByCurrentPropertyKeys.get(property.getPropertyKey()).forEach(previousKey -> {
           PropertyResult propertyResult = projectPropertyService.getProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, previousKey);
           PropertyResultWrapper propertyResultWrapper = new PropertyResultWrapper(propertyResult);
           if (propertyResultWrapper.getEntityProperty().isDefined()) {
               Boolean valueOfProperty = Boolean.valueOf(propertyResultWrapper.getEntityProperty().get().getValue());
               // Deleting before writing means a repeated call does not negate the same old value
               // again; the delete is applied only when its validation passes.
               removeProjectProperty(previousKey, projectId);
               setProjectBooleanProperty(!valueOfProperty, projectId, property);
           }
       });
    }

    /**
     * Resets the three global integers and three global booleans to their enum defaults, then
     * deletes the three project booleans in every project so each project falls back to its
     * default on read.
     */
    @Override
    public void restoreDefaultSettings() {
        setGlobalIntegerProperty(Optional.of(GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS.getDefaultValue()), GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS);
        setGlobalIntegerProperty(Optional.of(GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES.getDefaultValue()), GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES);
        setGlobalIntegerProperty(Optional.of(GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES.getDefaultValue()), GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES);
        resetGlobalBooleanProperty(GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
        resetGlobalBooleanProperty(GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        resetGlobalBooleanProperty(GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS);
        // Deletion runs as the logged-in user, so projects where delete validation fails keep
        // their stored values.
        projectManager.getProjectObjects().forEach(project -> {
            removeProjectProperty(ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF.getPropertyKey(), project.getId());
            removeProjectProperty(ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES.getPropertyKey(), project.getId());
            removeProjectProperty(ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS.getPropertyKey(), project.getId());
        });
    }

    /**
     * Writes both the default value and the default editable flag, unlike the two-argument setter,
     * which keeps the stored flag.
     */
    private void resetGlobalBooleanProperty(GlobalBooleanProperty property) {
        setGlobalBooleanProperty(property.isDefaultValue(), property.isEditable(), property);
    }

    /**
     * Validates as the logged-in user and deletes only on success; a key with no stored value
     * produces no write.
     */
    private void removeProjectProperty(String propertyKey, Long projectId) {
        ApplicationUser loggedUser = jiraAuthenticationContext.getLoggedInUser();
        DeletePropertyValidationResult validationResult = projectPropertyService.validateDeleteProperty(loggedUser, projectId, propertyKey);
        if (validationResult.isValid())
            projectPropertyService.deleteProperty(loggedUser, validationResult);
    }

    /**
     * Stores explicit project values equal to the current global values instead of deleting them,
     * so the project keeps these values even if the globals later change.
     */
    @Override
    public void restoreProjectSettings(Long projectId) {
        setProjectBooleanProperty(getGlobalBooleanPropertyValue(GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES), projectId, ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        setProjectBooleanProperty(getGlobalBooleanPropertyValue(GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS), projectId, ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS);
        setProjectBooleanProperty(getGlobalBooleanPropertyValue(GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF), projectId, ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
    }

    /**
     * True when any of the three project booleans, read from the project alone with default
     * fallback, differs from its global default. Example: a project storing "true" for hiding
     * schedule info while the global default is false returns true, since a reset would change
     * what that project sees.
     */
    @Override
    public boolean isProjectAffectedByRestoreGlobalSettings(Long projectId) {
        return getProjectBooleanPropertyWithoutGlobalProperty(projectId, ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF) != GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF.isDefaultValue() ||
                getProjectBooleanPropertyWithoutGlobalProperty(projectId, ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS) != GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS.isDefaultValue() ||
                getProjectBooleanPropertyWithoutGlobalProperty(projectId, ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES) != GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES.isDefaultValue();
    }

    /**
     * Each integer is wrapped with Optional.of, so these calls always write and never remove the
     * stored key; each boolean writes both value and editable from the bean.
     */
    @Override
    public void setGlobalProperties(GlobalPropertiesBean globalPropertiesBean) {
        setGlobalIntegerProperty(Optional.of(globalPropertiesBean.getMaxAmountFutureFireTimes()), GlobalIntegerProperty.MAX_AMOUNT_OF_FUTURE_EXECUTIONS);
        setGlobalIntegerProperty(Optional.of(globalPropertiesBean.getMaxAmountCreatedIssues()), GlobalIntegerProperty.MAX_AMOUNT_OF_CREATED_ISSUES);
        setGlobalIntegerProperty(Optional.of(globalPropertiesBean.getMaxAmountFailedIssues()), GlobalIntegerProperty.MAX_AMOUNT_OF_FAILED_ISSUES);
        setGlobalBooleanProperty(globalPropertiesBean.getEnabledWorkflow().isValue(), globalPropertiesBean.getEnabledWorkflow().isEditable(), GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
        setGlobalBooleanProperty(globalPropertiesBean.getHideInaccessibleSI().isValue(), globalPropertiesBean.getHideInaccessibleSI().isEditable(), GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        setGlobalBooleanProperty(globalPropertiesBean.getHideScheduledJobInformation().isValue(), globalPropertiesBean.getHideScheduledJobInformation().isEditable(), GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS);
    }

    /**
     * Writes the three project booleans from the bean in turn; each one is validated separately,
     * so one failing does not stop the others.
     */
    @Override
    public void setProjectProperties(ProjectPropertiesBean projectPropertiesBean, Long projectId) {
        setProjectBooleanProperty(projectPropertiesBean.isHideInaccessibleSI(), projectId, ProjectBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES);
        setProjectBooleanProperty(projectPropertiesBean.isHideSIInfoInIssueDetails(), projectId, ProjectBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS);
        setProjectBooleanProperty(projectPropertiesBean.isEnableWorkflowSIInCalendarDayOff(), projectId, ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
    }

    /**
     * Returns the stored JSON text unchanged, or the enum's default text when the project has
     * none.
     */
    @Override
    public String getProjectColumnsProperties(Long projectId, ProjectColumnsProperties property) {
        PropertyResult propertyResult = projectPropertyService.getProperty(jiraAuthenticationContext.getLoggedInUser(), projectId, property.getPropertyKey());
        PropertyResultWrapper propertyResultWrapper = new PropertyResultWrapper(propertyResult);
        if (propertyResultWrapper.getEntityProperty().isDefined())
            return propertyResultWrapper.getEntityProperty().get().getValue();
        else
            return property.getDefaultValue();
    }

    /**
     * Stores the column list wrapped in a one-key JSON object. Example: values ["a","b"] become
     * {"columns":["a","b"]}. Validation and write use the given user rather than the logged-in
     * one.
     */
    @Override
    public void setProjectColumnsProperties(ApplicationUser user, Long projectId, List<String> values, ProjectColumnsProperties property) {
        Map<String, List<String>> defaultProjectColumns = new HashMap<>();
        String defaultProjectColumnsKey = "columns";
        defaultProjectColumns.put(defaultProjectColumnsKey, values);
        PropertyInput propertyInput = new PropertyInput(new Gson().toJson(defaultProjectColumns), property.getPropertyKey());
        SetPropertyValidationResult validationResult = projectPropertyService.validateSetProperty(user, projectId, propertyInput);
        if (validationResult.isValid())
            projectPropertyService.setProperty(user, validationResult);
    }

    /**
     * Writes the default text for the project columns property regardless of which columns
     * property the caller used elsewhere, as the given user.
     */
    @Override
    public void restoreDefaultProjectColumnsProperties(ApplicationUser user, Long projectId) {
        PropertyInput propertyInput = new PropertyInput(ProjectColumnsProperties.PROJECT_COLUMNS_PROPERTIES.getDefaultValue(),
                ProjectColumnsProperties.PROJECT_COLUMNS_PROPERTIES.getPropertyKey());
        SetPropertyValidationResult validationResult = projectPropertyService.validateSetProperty(user, projectId, propertyInput);
        if (validationResult.isValid())
            projectPropertyService.setProperty(user, validationResult);
    }

    /**
     * Reads the property stored on the logged-in user's own account; a logged-in user is required
     * because its id is taken.
     */
    @Override
    public String getUserColumnsProperty(UserColumnsProperty property) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        PropertyResult propertyResult = userPropertyService.getProperty(currentUser, currentUser.getId(), property.getPropertyKey());
        PropertyResultWrapper propertyResultWrapper = new PropertyResultWrapper(propertyResult);
        if (propertyResultWrapper.getEntityProperty().isDefined())
            return propertyResultWrapper.getEntityProperty().get().getValue();
        else
            return property.getDefaultValue();
    }

    /**
     * Same one-key JSON shape as the project columns, written to the logged-in user's own
     * properties and only if validation passes.
     */
    @Override
    public void setUserColumnsProperty(List<String> values, UserColumnsProperty property) {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        Map<String, List<String>> columnsMap = new HashMap<>();
        String columnsKey = "columns";
        columnsMap.put(columnsKey, values);
        PropertyInput propertyInput = new PropertyInput(new Gson().toJson(columnsMap), property.getPropertyKey());
        SetPropertyValidationResult validationResult = userPropertyService.validateSetProperty(currentUser, currentUser.getId(), propertyInput);
        if (validationResult.isValid())
            userPropertyService.setProperty(currentUser, validationResult);
    }

    /**
     * Passes through Jira's instance-wide linking switch unchanged; no plugin setting affects it.
     */
    @Override
    public boolean isIssueLinkingEnabledInJira() {
        return issueLinkManager.isLinkingEnabled();
    }
}
