/*
 * Holds a named string parameter with an optional stored id, created from a stored entity or from
 * a name and value alone.
 */
package pl.com.tt.thescheduler.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.ParamEntity;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "paramName", "paramValue"})))
public class Param {

    private Integer id;
    private String paramName;
    private String paramValue;

    // Lombok's @NonNull throws NullPointerException on a null entity, and id, name and value are
    // all copied.
    public static Param fromParamEntity(@NonNull ParamEntity entity) {
        return new Param(entity.getID(), entity.getParamName(), entity.getParamValue());
    }

    // Leaves id null.
    public Param(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }
}
