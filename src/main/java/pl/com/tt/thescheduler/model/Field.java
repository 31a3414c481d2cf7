/*
 * Describes a field by name and implementation class name, with an optional stored id, and comes
 * from a stored entity, a Jira orderable field, or explicit values.
 */
package pl.com.tt.thescheduler.model;

import com.atlassian.jira.issue.fields.OrderableField;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.FieldEntity;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "fieldName", "fieldClassName"})))
public class Field {

    private Integer id;
    private String fieldName;
    private String fieldClassName;

    // Uses the orderable field's id as the name and its runtime class name, leaving id null.
    public static Field fromOrderableField(OrderableField orderableField) {
        return new Field(orderableField.getId(), orderableField.getClass().getName());
    }

    // A null entity yields a Field with all three values null rather than failing.
    public Field(FieldEntity entity) {
        if (entity != null) {
            id = entity.getID();
            fieldName = entity.getFieldName();
            fieldClassName = entity.getFieldClassName();
        }
    }

    public Field(String fieldName, String fieldClassName) {
        this.fieldName = fieldName;
        this.fieldClassName = fieldClassName;
    }
}
