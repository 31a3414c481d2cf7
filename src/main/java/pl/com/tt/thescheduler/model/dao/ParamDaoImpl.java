/*
 * Persists Param rows through ActiveObjects, turning user names into user keys before storage for
 * user-picker custom fields and for the reporter and assignee fields. Reads select rows by one or
 * any of the three parent columns. The equal-value and contains-value features each build one
 * query that is shared by a count method and an update method, so a count reports exactly the rows
 * its matching update would load. Updates write back only through entity saves, one row at a time.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.fields.CustomFieldValidator;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ao.ParamEntity;

@Component
public class ParamDaoImpl implements ParamDao {
    private final ActiveObjects activeObjects;
    private UserManager userManager;
    private CustomFieldManager customFieldManager;
    private CustomFieldValidator customFieldValidator;

    @Autowired
    public ParamDaoImpl(@ComponentImport ActiveObjects activeObjects,
                        UserManager userManager,
                        CustomFieldManager customFieldManager, CustomFieldValidator customFieldValidator) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.customFieldManager = customFieldManager;
        this.customFieldValidator = customFieldValidator;
    }

    @Override
    public ParamEntity create(Param param, Integer scheduledIssue, Integer scheduledSubtask, Integer SISubtask) {
        // Conversion runs before the null check and works on a copy, so the caller's Param keeps
        // the user name.
        param = getParamsWithUserKeys(param);
        // A param with no name or value is not stored, and callers get null instead of an entity.
        if (param.getParamName() != null && param.getParamValue() != null) {
            ParamEntity paramEntity = activeObjects.create(
                    ParamEntity.class,
                    new DBParam("PARAM_NAME", param.getParamName()),
                    new DBParam("PARAM_VALUE", param.getParamValue()),
                    new DBParam("SCHEDULED_ISSUE_ID", scheduledIssue),
                    new DBParam("SCHEDULED_SUBTASK_ID", scheduledSubtask),
                    new DBParam("SI_SUBTASK_ID", SISubtask)
            );
            paramEntity.save();
            return paramEntity;
        }
        return null;
    }

    @Override
    public ParamEntity[] readAllForScheduledIssue(Integer scheduledIssue) {
        return activeObjects.find(
                ParamEntity.class,
                Query.select()
                        .where("SCHEDULED_ISSUE_ID = ?", scheduledIssue)
        );
    }

    @Override
    public ParamEntity[] readAllForScheduledSubtask(Integer scheduledSubtask) {
        return activeObjects.find(
                ParamEntity.class,
                Query.select()
                        .where("SCHEDULED_SUBTASK_ID = ?", scheduledSubtask)
        );
    }

    @Override
    public ParamEntity[] readAllForSISubtask(Integer SISubtask) {
        return activeObjects.find(
                ParamEntity.class,
                Query.select()
                        .where("SI_SUBTASK_ID = ?", SISubtask)
        );
    }

    @Override
    public ParamEntity[] readAllForParent(Integer scheduledIssue, Integer scheduledSubtask, Integer SISubtask) {
        // A row matches if any one column matches; a null argument binds as SQL NULL, and "= NULL"
        // is never true, so that column matches nothing.
        return activeObjects.find(
                ParamEntity.class,
                Query.select()
                        .where("SCHEDULED_ISSUE_ID = ? OR SCHEDULED_SUBTASK_ID = ? OR SI_SUBTASK_ID = ?",
                                scheduledIssue, scheduledSubtask, SISubtask)
        );
    }

    @Override
    public int countEqualValuesForParamNames(String value, List<String> paramNames) {
        return activeObjects.count(ParamEntity.class, getEqualValuesForParamNamesQuery(value, paramNames));
    }

    @Override
    public ParamEntity[] updateEqualValuesForParamNames(String currentValue, String newValue, List<String> paramNames) {
        ParamEntity[] paramEntities = activeObjects.find(ParamEntity.class, getEqualValuesForParamNamesQuery(currentValue,
                paramNames));
        Arrays.stream(paramEntities)
                .forEach(paramEntity -> {
                    paramEntity.setParamValue(newValue);
                    paramEntity.save();
                });

        return paramEntities;
    }

    private Query getEqualValuesForParamNamesQuery(String paramValue, List<String> paramNames)  {
        // One placeholder per name; three names give "?, ?, ?".
        String placeholdersString = StringUtils.repeat("?", ", ", paramNames.size());
        // The value comes first, then the names, matching the order of the placeholders in the
        // clause.
        Object[] paramsArray = (new ImmutableList.Builder()).add(paramValue).addAll(paramNames).build().toArray();

        // With no wildcards added, LIKE compares the whole value, though any % or _ inside the
        // value still acts as a wildcard.
        return Query.select()
                .where("PARAM_VALUE LIKE ? AND PARAM_NAME IN (" + placeholdersString + ")",
                        paramsArray);
    }

    @Override
    public int countContainsValuesForParamNames(String value, List<String> paramNames) {
        return activeObjects.count(ParamEntity.class, getContainsValuesForParamNamesQuery(value, paramNames));
    }

    @Override
    public ParamEntity[] updateContainsValuesForParamNames(String currentValue, String newValue, List<String> paramNames) {
        ParamEntity[] paramEntities = activeObjects.find(
                ParamEntity.class,
                getContainsValuesForParamNamesQuery(currentValue, paramNames));

        Arrays.stream(paramEntities)
                .forEach(paramEntity -> {
                    // The -1 limit keeps trailing empty strings, so "a, b, " splits to ["a", "b",
                    // ""] and the join below restores the trailing ", " that multi-user values
                    // carry.
                    String[] keys = paramEntity.getParamValue().split(", ", -1);
                    for (int i = 0; i < keys.length; i++) {
                        // Only whole elements are replaced. The query matches substrings, so a
                        // search for "bob" loads "bobby, ann" but leaves it unchanged.
                        if (keys[i].equals(currentValue)) {
                            keys[i] = newValue;
                        }
                    }
                    String updatedValue = String.join(", ", keys);
                    // Rows are saved only when something changed; the returned array still
                    // includes the unchanged rows that the query loaded.
                    if (!updatedValue.equals(paramEntity.getParamValue())) {
                        paramEntity.setParamValue(updatedValue);
                        paramEntity.save();
                    }
                });

        return paramEntities;
    }

    private Query getContainsValuesForParamNamesQuery(String paramValue, List<String> paramNames)  {
        String placeholdersString = StringUtils.repeat("?", ", ", paramNames.size());
        // Wrapping the value in % makes the LIKE a substring match anywhere in PARAM_VALUE.
        Object[] paramsArray = (new ImmutableList.Builder())
                .add("%" + paramValue + "%")
                .addAll(paramNames)
                .build()
                .toArray();

        return Query.select()
                .where("PARAM_VALUE LIKE ? AND PARAM_NAME IN (" + placeholdersString + ")",
                        paramsArray);
    }

    @Override
    public ParamEntity read(Integer paramId) {
        return activeObjects.get(ParamEntity.class, paramId);
    }

    @Override
    public void delete(Integer paramId) {
        delete(read(paramId));
    }

    @Override
    public void delete(ParamEntity issueEntity) {
        activeObjects.delete(issueEntity);
    }

    @Override
    public void delete(RawEntity<?>[] res) {
        activeObjects.delete(res);
    }

    @Override
    public Param getParamsWithUserKeys(Param param)
    {
        // A fresh Param is built so that the value rewrites below never touch the caller's object.
        Param parsedParam = new Param(param.getId(), param.getParamName(), param.getParamValue());
        String fieldName = parsedParam.getParamName();


        // The custom-field branch is taken only when the validator accepts the name; every other
        // name, including null, falls to the system-field branch.
        if (fieldName != null && customFieldValidator.isCustomField(fieldName)) {
            CustomField customField = customFieldManager.getCustomFieldObject(fieldName);
            if (customField != null) {
                String customFieldTypeName = customField.getCustomFieldType().getKey();
                // For a single user picker the name is swapped for the user key; an unknown name
                // leaves the value unchanged.
                if (customFieldTypeName.equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker")) {
                    ApplicationUser user = userManager.getUserByName(parsedParam.getParamValue());
                    if (user != null) {
                        parsedParam.setParamValue(user.getKey());
                    }
                }
                else if (customFieldTypeName.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")) {
                    // For a multi-user picker, "ann, bob" with both users known becomes "keyA,
                    // keyB, " with a trailing separator; unknown names are dropped.
                    String pickerValue = parsedParam.getParamValue();
                    StringBuilder endParams = new StringBuilder();
                    if (pickerValue != null && !pickerValue.isEmpty()) {
                        String[] params = pickerValue.split(", ");
                        for (String paramName : params) {
                            ApplicationUser user = userManager.getUserByName(paramName);
                            if (user != null) {
                                endParams.append(user.getKey());
                                endParams.append(", ");
                            }
                        }
                    }
                    // The value is always overwritten, so a null or empty value, or one where no
                    // name resolves, becomes "".
                    parsedParam.setParamValue(endParams.toString());
                }
            }
        }
        else {
            // Because && binds tighter than ||, the null and "-1" checks apply only to assignee; a
            // reporter value goes straight to the lookup.
            if ("reporter".equals(parsedParam.getParamName()) || "assignee".equals(parsedParam.getParamName())
                    && parsedParam.getParamValue() != null && !parsedParam.getParamValue().equals("-1")) {
                // As above, an unknown name keeps the stored value as it was given.
                ApplicationUser user = userManager.getUserByName(parsedParam.getParamValue());
                if (user != null) {
                    parsedParam.setParamValue(user.getKey());
                }
            }
        }

        return parsedParam;
    }
}
