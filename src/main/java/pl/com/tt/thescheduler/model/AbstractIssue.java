/*
 * Base model for an issue template: its id, its issue type, fields keyed by name and parameters
 * grouped in lists. The three AsStringArray methods flatten these maps into name-to-values arrays.
 * They merge entries by the name that each Field or Param reports rather than by map key. Each
 * throws NullPointerException if the map it reads is null.
 */
package pl.com.tt.thescheduler.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AbstractIssue {

    private static final Logger logger = Logger.getLogger(AbstractIssue.class.getName());

    protected Integer id;
    protected Long issueTypeId;
    protected Map<String, Field> fields;
    protected Map<String, List<Param>> params;

    /**
     * Walks every list in the map and appends each value under its param name, so {a:[a=1, a=2],
     * b:[b=3]} becomes {a:[1,2], b:[3]}. Value order follows the map's iteration order, and an
     * empty map gives an empty result.
     */
    public static Map<String, String[]> changeParamsAsStringArray(Map<String, List<Param>> paramsMap) {
        Map<String, String[]> parameters = new HashMap<>();

        for (List<Param> paramList : paramsMap.values()) {
            for (Param param : paramList) {
                String paramName = param.getParamName();
                String paramValue = param.getParamValue();

                List<String> paramValues = new ArrayList<>();
                if (parameters.containsKey(paramName)) {
                    // Arrays are fixed-size, so for every value the existing values are copied
                    // into a list, extended and converted back.
                    paramValues = new ArrayList<>(Arrays.asList(parameters.get(paramName)));
                }
                paramValues.add(paramValue);

                parameters.put(paramName, paramValues.toArray(new String[0]));
            }
        }

        return parameters;

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(Long issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public void setFields(Map<String, Field> fields) {
        this.fields = fields;
    }


    public Map<String, String[]> getFieldsAsStringArray() {
        Map<String, String[]> fieldeters = new HashMap<>();

        // Collects each field's class name, not a value, under its field name; two fields that
        // report the same name give a two-element array.
        for (Field field : this.fields.values()) {
            String fieldName = field.getFieldName();
            String fieldClassName = field.getFieldClassName();

            List<String> fieldValues = new ArrayList<>();
            if (fieldeters.containsKey(fieldName)) {
                fieldValues = new ArrayList<>(Arrays.asList(fieldeters.get(fieldName)));
            }
            fieldValues.add(fieldClassName);
            fieldeters.put(fieldName, fieldValues.toArray(new String[0]));
        }

        return fieldeters;
    }

    public Map<String, List<Param>> getParams() {
        return params;
    }

    public void setParams(Map<String, List<Param>> params) {
        this.params = params;
    }

    /**
     * Same flattening as changeParamsAsStringArray, applied to this object's params.
     */
    public Map<String, String[]> getParamsAsStringArray() {
        Map<String, String[]> parameters = new HashMap<>();

        for (List<Param> paramLists : params.values()) {
            for (Param param : paramLists) {
                String paramName = param.getParamName();
                String paramValue = param.getParamValue();

                List<String> paramValues = new ArrayList<>();
                if (parameters.containsKey(paramName)) {
                    paramValues = new ArrayList<>(Arrays.asList(parameters.get(paramName)));
                }
                paramValues.add(paramValue);

                parameters.put(paramName, paramValues.toArray(new String[0]));

            }
        }

        return parameters;
    }

}
