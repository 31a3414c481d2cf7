/*
 * Declares how the plugin's settings are read, written and restored at three scopes: per project,
 * global, and per user for column layouts. Each setting is named by a constant of a nested enum
 * that holds its storage key and, for most settings, a default value, so callers pass enum
 * constants instead of raw key strings. Each project boolean setting points to a global boolean
 * counterpart, which ties the two scopes together. A static map lists older keys for a current
 * project key.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import pl.com.tt.thescheduler.beans.GlobalPropertiesBean;
import pl.com.tt.thescheduler.beans.ProjectPropertiesBean;

public interface JiraPropertyService {
    /**
     * Maps a current project property key to the earlier keys it replaced. There is one entry now:
     * the workflow day-off key, with a single older key. The Guava immutable map and list reject
     * changes at runtime. The entry is built when the interface is initialised, using the enum
     * constant's key.
     */
    public static final Map<String, List<String>> projectOldPropertyKeysByCurrentPropertyKeys = ImmutableMap.of(
            ProjectBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF.getPropertyKey(),
            ImmutableList.of("pl.com.tt.thescheduler.disable-workflow-si-in-calendar-day-off"));

    /**
     * The primitive boolean return means a setting with no stored value must still come back as
     * true or false. ProjectBooleanProperty supplies a default and a global counterpart for each
     * constant.
     */
    boolean getProjectBooleanProperty(Long projectId, ProjectBooleanProperty projectBooleanProperty);

    void setProjectBooleanProperty(boolean value, Long projectId, ProjectBooleanProperty projectBooleanProperty);

    /**
     * The Optional return lets an implementation report that no value is stored without using
     * null.
     */
    Optional<Integer> getProjectIntegerProperty(Long projectId, ProjectIntegerProperty projectIntegersProperty);

    /**
     * Takes the value as an Optional, matching the getter, so either an empty Optional or a number
     * can be passed.
     */
    void setProjectIntegerProperty(Optional<Integer> value, Long projectId,
                                   ProjectIntegerProperty projectIntegerProperty);

    Optional<Integer> getGlobalIntegerProperty(GlobalIntegerProperty globalIntegerProperty);

    void setGlobalIntegerProperty(Optional<Integer> value, GlobalIntegerProperty globalIntegerProperty);

    boolean getGlobalBooleanPropertyValue(GlobalBooleanProperty globalBooleanProperty);

    boolean isGlobalBooleanPropertyEditable(GlobalBooleanProperty globalBooleanProperty);

    /**
     * The two overloads take their arguments in different orders. This one takes the value and the
     * editable flag first. The other takes the property first and has no editable flag.
     */
    void setGlobalBooleanProperty(boolean value, boolean isEditable, GlobalBooleanProperty globalBooleanProperty);

    void setGlobalBooleanProperty(GlobalBooleanProperty globalBooleanProperty, boolean value);

    void restoreDefaultSettings();

    void restoreProjectSettings(Long projectId);

    boolean isProjectAffectedByRestoreGlobalSettings(Long projectId);

    void setGlobalProperties(GlobalPropertiesBean globalPropertiesBean);

    void setProjectProperties(ProjectPropertiesBean projectPropertiesBean,Long projectId);

    /**
     * Column settings pass through as a String. The defaults in ProjectColumnsProperties and
     * UserColumnsProperty are JSON text with a "columns" array of column ids.
     */
    String getProjectColumnsProperties(Long projectId, ProjectColumnsProperties projectColumnsProperties);

    /**
     * Unlike the user-scope setter, this one also takes the acting project admin and the project
     * id along with the list of column ids.
     */
    void setProjectColumnsProperties(ApplicationUser projectAdmin, Long projectId, List<String> assignedColumns,
            ProjectColumnsProperties propertyRole);

    void restoreDefaultProjectColumnsProperties(ApplicationUser projectAdmin, Long projectId);

    /**
     * Takes no user or project argument; only the property constant is passed.
     */
    String getUserColumnsProperty(UserColumnsProperty userColumnsProperty);

    void setUserColumnsProperty(List<String> columns, UserColumnsProperty columnsSettings);

    boolean isIssueLinkingEnabledInJira();

    /**
     * Project-level boolean settings. Each constant holds its project key, a default, and the
     * GlobalBooleanProperty with the same name. In all three, the default equals that global
     * constant's default: true for hiding inaccessible issues, false for the other two. Project
     * keys lack the ".global" segment that the global keys carry, so the two scopes never share a
     * key.
     */
    enum ProjectBooleanProperty {
        //@formatter:off
        HIDE_INACCESSIBLE_SCHEDULED_ISSUES("pl.com.tt.thescheduler.hide-inaccessible-si", true, GlobalBooleanProperty.HIDE_INACCESSIBLE_SCHEDULED_ISSUES),
        HIDE_SI_INFO_IN_ISSUE_DETAILS("pl.com.tt.thescheduler.hide-si-info-in-issue-details", false, GlobalBooleanProperty.HIDE_SI_INFO_IN_ISSUE_DETAILS),
        ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF("pl.com.tt.thescheduler.enable-workflow-si-in-calendar-day-off", false, GlobalBooleanProperty.ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF);
        //@formatter:on

        private final String propertyKey;
        private final boolean defaultValue;
        private final GlobalBooleanProperty globalBooleanProperty;

        @ConstructorProperties({"propertyKey", "defaultValue", "globalBooleanProperty"})
        private ProjectBooleanProperty(String propertyKey, boolean defaultValue,
                GlobalBooleanProperty globalBooleanProperty) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
            this.globalBooleanProperty = globalBooleanProperty;
        }

        /**
         * @return the propertyKey
         */
        public String getPropertyKey() {
            return propertyKey;
        }

        /**
         * @return the defaultValue
         */
        public boolean isDefaultValue() {
            return defaultValue;
        }

        /**
         * @return the globalBooleanProperty
         */
        public GlobalBooleanProperty getGlobalBooleanProperty() {
            return globalBooleanProperty;
        }

    }

    /**
     * The single project integer setting uses exactly the same key string as
     * GlobalIntegerProperty.DEFAULT_CALENDAR_ID. Unlike the boolean enums, it has no default and
     * no link to a global constant.
     */
    enum ProjectIntegerProperty {
        DEFAULT_CALENDAR_ID("pl.com.tt.thescheduler.default-calendar-id");

        private final String propertyKey;

        @ConstructorProperties("propertyKey")
        private ProjectIntegerProperty(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        /**
         * @return the propertyKey
         */
        public String getPropertyKey() {
            return propertyKey;
        }

    }

    /**
     * DEFAULT_CALENDAR_ID has a null default, so getDefaultValue returns null for it. The three
     * limit settings each default to 500.
     */
    enum GlobalIntegerProperty {
        DEFAULT_CALENDAR_ID("pl.com.tt.thescheduler.default-calendar-id", null),
        MAX_AMOUNT_OF_FUTURE_EXECUTIONS("pl.com.tt.thescheduler.max-amount-future-executions", 500),
        MAX_AMOUNT_OF_CREATED_ISSUES("pl.com.tt.thescheduler.max-amount-created-issues", 500),
        MAX_AMOUNT_OF_FAILED_ISSUES("pl.com.tt.thescheduler.max-amount-failed-issues", 500);

        private final String propertyKey;
        private final Integer defaultValue;

        /**
         * One upper bound, 9999, is shared by all constants rather than stored per constant. Enum
         * constants are created before this static field is set, so a constructor that read it
         * would see null.
         */
        private static final Integer maxAmountValue = 9999;

        public static Integer getMaxAmountValue() { return maxAmountValue; }

        @ConstructorProperties({"propertyKey", "defaultValue"})
        private GlobalIntegerProperty(String propertyKey, Integer defaultValue) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
        }

        /**
         * @return the propertyKey
         */
        public String getPropertyKey() {
            return propertyKey;
        }

        /**
         * @return the defaultValue
         */
        public Integer getDefaultValue() {
            return defaultValue;
        }

    }

    /**
     * Global boolean settings, each with a default and an editable flag.
     * ENABLE_SJ_SHARE_SETTINGS_EDITABLE uses the two-argument constructor, so its editable field
     * keeps Java's default of false. The other three constants pass false explicitly. As a result,
     * every constant reports isEditable() as false.
     */
    enum GlobalBooleanProperty {
        //@formatter:off
        ENABLE_WORKFLOW_SI_IN_CALENDAR_DAY_OFF("pl.com.tt.thescheduler.global.enable-workflow-si-in-calendar-day-off", false, false),
        HIDE_INACCESSIBLE_SCHEDULED_ISSUES("pl.com.tt.thescheduler.global.hide-inaccessible-si", true, false),
        HIDE_SI_INFO_IN_ISSUE_DETAILS("pl.com.tt.thescheduler.global.hide-si-info-in-issue-details", false, false),
        ENABLE_SJ_SHARE_SETTINGS_EDITABLE("pl.com.tt.thescheduler.global.share-settings-editiable", false);
        //@formatter:on

        private final String propertyKey;
        private final boolean defaultValue;
        /**
         * Not final, because the two-argument constructor leaves it unassigned. Only the
         * constructors assign it.
         */
        private boolean editable;

        private GlobalBooleanProperty(String propertyKey, boolean defaultValue) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
        }

        @ConstructorProperties({"propertyKey", "defaultValue", "editable"})
        private GlobalBooleanProperty(String propertyKey, boolean defaultValue, boolean editable) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
            this.editable = editable;
        }

        /**
         * @return the propertyKey
         */
        public String getPropertyKey() {
            return propertyKey;
        }

        /**
         * @return the defaultValue
         */
        public boolean isDefaultValue() {
            return defaultValue;
        }

        /**
         * @return the editable
         */
        public boolean isEditable() {
            return editable;
        }
    }

    /**
     * One constant whose default is a JSON object listing eight column ids, from selectColumn to
     * actionsColumn.
     */
    enum ProjectColumnsProperties {
        //@formatter:off
        PROJECT_COLUMNS_PROPERTIES("pl.com.tt.thescheduler.default-columns-settings",
                "{\"columns\":[\"selectColumn\", \"nameColumn\", \"stateColumn\", \"issueTypeColumn\", \"assigneeColumn\", \"createdByColumn\", \"triggersColumn\", \"actionsColumn\"]}");
        //@formatter:on
        private final String propertyKey;
        private final String defaultValue;

        public String getPropertyKey() {
            return propertyKey;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        @ConstructorProperties({"propertyKey", "defaultValue"})
        ProjectColumnsProperties(String propertyKey, String defaultValue) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Holds the same eight column ids as the project default, under a separate key used for
     * per-user preferences.
     */
    enum UserColumnsProperty {
        //@formatter:off
        USER_COLUMNS_PROPERTY("pl.com.tt.thescheduler.default-columns-preferences",
                "{\"columns\":[\"selectColumn\", \"nameColumn\", \"stateColumn\", \"issueTypeColumn\",\"assigneeColumn\", \"createdByColumn\", \"triggersColumn\", \"actionsColumn\"]}");
        //@formatter:on

        private final String propertyKey;
        private final String defaultValue;

        public String getPropertyKey() {
            return propertyKey;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        @ConstructorProperties({"propertyKey", "defaultValue"})
        UserColumnsProperty(String propertyKey, String defaultValue) {
            this.propertyKey = propertyKey;
            this.defaultValue = defaultValue;
        }
    }
}
