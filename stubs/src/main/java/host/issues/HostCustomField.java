/*
 * Host stand-in: a custom field. Its form values (field values holder) are CustomFieldParams of
 * strings under the field id; its value on an issue depends on the type key: a Timestamp (date,
 * date-time), an ApplicationUser (user picker), a list of ApplicationUser (multi-user picker,
 * names separated by commas in the form), else the text.
 */
package host.issues;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import webwork.action.Action;

public class HostCustomField implements CustomField {
    public static final String TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
    public static final String DATE = TYPE_PREFIX + "datepicker";
    public static final String DATE_TIME = TYPE_PREFIX + "datetime";
    public static final String USER = TYPE_PREFIX + "userpicker";
    public static final String MULTI_USER = TYPE_PREFIX + "multiuserpicker";

    private final String id;
    private final String name;
    private final String typeKey;
    private final HostCustomFieldManager manager;

    public HostCustomField(String id, String name, String typeKey, HostCustomFieldManager manager) {
        this.id = id;
        this.name = name;
        this.typeKey = typeKey;
        this.manager = manager;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTypeKey() {
        return typeKey;
    }

    /** Looked up when asked, so a type registered later (e.g. the agile add-on's sprint type) is seen. */
    @Override
    public CustomFieldType getCustomFieldType() {
        return manager.getCustomFieldType(typeKey);
    }

    public Long getIdAsLong() {
        return Long.valueOf(id.substring(id.indexOf('_') + 1));
    }

    @Override
    public Object getValue(Issue issue) {
        return issue == null ? null : issue.getCustomFieldValue(this);
    }

    /** The issue's value as the host hands it: a user, a list of users, a date or text. */
    @Override
    public Object getValueFromIssue(Issue issue) {
        return getValue(issue);
    }

    /**
     * Always puts empty form values, so a new issue's form gets no configured default here, unlike
     * Jira, which fills them from the field's default value.
     */
    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        fieldValuesHolder.put(id, new CustomFieldParamsImpl(this, Collections.emptyList()));
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        // The form (string) form: a date in the picker format, user names joined by ", ".
        List<String> strings = toStrings(getValue(issue));
        fieldValuesHolder.put(id, new CustomFieldParamsImpl(this, strings.isEmpty() ? Collections.emptyList() : List.of(String.join(", ", strings))));
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> params) {
        String[] values = params == null ? null : params.get(id);
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    list.add(value);
                }
            }
        }
        fieldValuesHolder.put(id, new CustomFieldParamsImpl(this, list));
    }

    @Override
    public boolean hasParam(Map<String, String[]> params) {
        return params != null && params.containsKey(id);
    }

    /** The issue value the form values stand for (see the class comment); null when blank or unreadable. */
    @Override
    public Object getValueFromParams(Map<String, Object> fieldValuesHolder) {
        List<String> strings = formStrings(fieldValuesHolder.get(id));
        if (strings.isEmpty()) {
            return null;
        }
        switch (kind()) {
            case DATE:
            case DATE_TIME:
                return parseDate(strings.get(0));
            case USER:
                return Lookups.userByName(strings.get(0));
            case MULTI_USER:
                List<ApplicationUser> users = new ArrayList<>();
                for (String userName : userNames(strings)) {
                    ApplicationUser user = Lookups.userByName(userName);
                    if (user != null && !users.contains(user)) {
                        users.add(user);
                    }
                }
                return users.isEmpty() ? null : users;
            default:
                return strings.get(0);
        }
    }

    /**
     * The i18n helper is ignored here, and the messages are fixed English text, unlike Jira, which
     * takes its field error messages from its translation bundles.
     */
    @Override
    public void validateParams(OperationContext operationContext, ErrorCollection errorCollection, I18nHelper i18n,
                               Issue issue, FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem) {
        List<String> strings = formStrings(operationContext.getFieldValuesHolder().get(id));
        if (strings.isEmpty()) {
            if (fieldScreenRenderLayoutItem != null && fieldScreenRenderLayoutItem.isRequired()) {
                errorCollection.addError(id, name + " is required.");
            }
            return;
        }
        switch (kind()) {
            case DATE:
            case DATE_TIME:
                if (parseDate(strings.get(0)) == null) {
                    errorCollection.addError(id, "Invalid date format. Please enter the date in the format \"" + dateFormat() + "\".");
                }
                break;
            case USER:
                if (Lookups.userByName(strings.get(0)) == null) {
                    errorCollection.addError(id, "User '" + strings.get(0).trim() + "' was not found in the system.");
                }
                break;
            case MULTI_USER:
                List<String> unknown = userNames(strings).stream()
                        .filter(userName -> Lookups.userByName(userName) == null)
                        .collect(Collectors.toList());
                if (!unknown.isEmpty()) {
                    errorCollection.addError(id, "Could not find usernames: " + String.join(", ", unknown));
                }
                break;
            default:
                if (strings.get(0).length() > 255) {
                    errorCollection.addError(id, name + " must be less than 255 characters.");
                }
        }
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValuesHolder) {
        if (fieldValuesHolder.containsKey(id)) {
            issue.setCustomFieldValue(this, getValueFromParams(fieldValuesHolder));
        }
    }

    @Override
    public boolean hasValue(Issue issue) {
        return !toStrings(getValue(issue)).isEmpty();
    }

    /**
     * Always null in this stub, unlike Jira, which returns the default configured for the field in
     * the issue's context.
     */
    @Override
    public Object getDefaultValue(Issue issue) {
        return null;
    }

    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue) {
        return getCreateHtml(fieldLayoutItem, operationContext, action, issue, Collections.emptyMap());
    }

    /**
     * Builds one plain text input here (wrapped in a labelled field-group div unless noLabel is
     * set), unlike Jira, which renders the custom field type's Velocity edit template.
     */
    @Override
    public String getCreateHtml(FieldLayoutItem fieldLayoutItem, OperationContext operationContext, Action action, Issue issue,
                                Map displayParameters) {
        List<String> strings = operationContext == null ? Collections.emptyList() : formStrings(operationContext.getFieldValuesHolder().get(id));
        String value = String.join(", ", strings);
        boolean required = fieldLayoutItem != null && fieldLayoutItem.isRequired();
        String cssClass;
        switch (kind()) {
            case DATE:
                cssClass = "text medium-field datepicker-input";
                break;
            case DATE_TIME:
                cssClass = "text medium-field datetimepicker-input";
                break;
            case USER:
                cssClass = "text single-user-picker";
                break;
            case MULTI_USER:
                cssClass = "text long-field multi-user-picker";
                break;
            default:
                cssClass = "text long-field";
        }
        String input = "<input class=\"" + cssClass + "\" type=\"text\" id=\"" + id + "\" name=\"" + id + "\" value=\""
                + escape(value) + "\"" + (DATE.equals(kind()) || DATE_TIME.equals(kind()) ? " data-format=\"" + escape(dateFormat()) + "\"" : "") + ">";
        Object noLabel = displayParameters == null ? null : displayParameters.get("noLabel");
        if (Boolean.TRUE.equals(noLabel) || "true".equals(String.valueOf(noLabel))) {
            return input;
        }
        return "<div class=\"field-group\"><label for=\"" + id + "\">" + escape(name) + (required ? " *" : "") + "</label>"
                + input + "</div>";
    }

    /** The type key, or TEXT for any other type (text field, sprint before the agile add-on, ...). */
    private String kind() {
        if (DATE.equals(typeKey) || DATE_TIME.equals(typeKey) || USER.equals(typeKey) || MULTI_USER.equals(typeKey)) {
            return typeKey;
        }
        return "TEXT";
    }

    private String dateFormat() {
        String format = Lookups.property(DATE_TIME.equals(typeKey) ? APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT : APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
        if (format == null || format.isBlank()) {
            format = DATE_TIME.equals(typeKey) ? "dd/MMM/yy h:mm a" : "d/MMM/yy";
        }
        return format;
    }

    /** Text in the picker format (as the plug-in's date wrapper reads it), else ISO (yyyy-MM-dd or yyyy-MM-ddTHH:mm). */
    private Timestamp parseDate(String text) {
        String trimmed = text.trim();
        SimpleDateFormat format = new SimpleDateFormat(dateFormat(), Lookups.defaultLocale());
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(trimmed, position);
        if (date != null && position.getIndex() == trimmed.length()) {
            return new Timestamp(date.getTime());
        }
        try {
            return trimmed.contains("T") ? Timestamp.valueOf(LocalDateTime.parse(trimmed))
                    : Timestamp.valueOf(LocalDate.parse(trimmed).atStartOfDay());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<String> toStrings(Object value) {
        List<String> strings = new ArrayList<>();
        if (value == null) {
            return strings;
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                strings.addAll(toStrings(element));
            }
        } else if (value instanceof Date) {
            strings.add(new SimpleDateFormat(dateFormat(), Lookups.defaultLocale()).format((Date) value));
        } else if (value instanceof ApplicationUser) {
            strings.add(((ApplicationUser) value).getName());
        } else if (!value.toString().isEmpty()) {
            strings.add(value.toString());
        }
        return strings;
    }

    /** The non-blank strings of a holder value (CustomFieldParams, String, String[] or a collection). */
    private static List<String> formStrings(Object holderValue) {
        Collection<?> raw;
        if (holderValue instanceof CustomFieldParams) {
            raw = ((CustomFieldParams) holderValue).getValuesForKey(null);
        } else if (holderValue instanceof String[]) {
            raw = List.of((Object[]) holderValue);
        } else if (holderValue instanceof Collection) {
            raw = (Collection<?>) holderValue;
        } else {
            raw = holderValue == null ? Collections.emptyList() : List.of(holderValue);
        }
        List<String> strings = new ArrayList<>();
        for (Object element : raw) {
            if (element != null && !element.toString().trim().isEmpty()) {
                strings.add(element.toString());
            }
        }
        return strings;
    }

    /** User names from form strings like "alice, bob, " (one or several strings). */
    private static List<String> userNames(List<String> strings) {
        List<String> names = new ArrayList<>();
        for (String string : strings) {
            for (String part : string.split(",")) {
                if (!part.trim().isEmpty()) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomField && id.equals(((CustomField) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
