/*
 * Shared constants for backup export and import: model versions, file naming, scope keys, user
 * answers and keys for import results. Interface fields are implicitly public, static and final.
 */
package pl.com.tt.thescheduler.backup;

public interface BackupConstants {

	String PREVIOUS_MODEL_VERSION = "1.0";
	String CURRENT_MODEL_VERSION = "2.0";
	/**
	 * {0} is a MessageFormat-style placeholder filled in when the export file name is built.
	 */
	String EXPORT_FILE_DEFAULT_NAME_TEMPLATE = "SchedulerExport_{0}.xml";
	String EXPORT_FILE_TEMP_PREFIX = "SchedulerBackup_";
	String EXPORT_FILE_EXTENSION = ".xml";
	String SCHEMA_FILE_NAME_PREFIX = "ExportSchema";
	String SCHEMA_FILE_NAME_SUFFIX = ".xsd";
	/**
	 * Resolves to "ExportSchema.xsd".
	 */
	String SCHEMA_FILE_NAME = SCHEMA_FILE_NAME_PREFIX + SCHEMA_FILE_NAME_SUFFIX;

	/**
	 * Export and import keys share the values "all" and "selected", matching ExportType's strings.
	 */
	String EXPORT_TYPE_ALL_KEY = "all";
	String EXPORT_TYPE_SELECTED_KEY = "selected";
	String IMPORT_TYPE_ALL_KEY = "all";
	String IMPORT_TYPE_SELECTED_KEY = "selected";
	
	String SELECTED_PROJECTS_SEPARATOR = ", ";

	String USER_INPUT_YES_VALUE = "yes";
	String USER_INPUT_NO_VALUE = "no";
	
	String TSP_PLUGIN_KEY = "pl.com.tt.jira.plugin.theschedulerpro";
	String JIRA_VERSION_PROP_KEY = "jira.version";

	String IMPORT_DUPLICATED_SI_LIST = "DUPLICATED_SI_LIST";
	String IMPORT_IGNORED_USERS = "IGNORED_USERS";
	String IMPORT_IGNORED_GROUPS = "IGNORED_GROUPS";
	String IMPORT_IGNORED_ROLES = "IGNORED_ROLES";

}
