/*
 * Turns arrays of stored FieldEntity and ParamEntity rows into name-keyed model maps. Fields map
 * one-to-one, while params are grouped so that one name can hold several values.
 */
package pl.com.tt.thescheduler.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.ao.FieldEntity;
import pl.com.tt.thescheduler.model.ao.ParamEntity;

@Component
public class TransformationHelperServiceImpl {

    /**
     * Keys each Field by its field name. If two entities share a name, the later one replaces the
     * earlier one because HashMap.put overwrites. An empty array gives an empty map, and a null
     * array throws NullPointerException from the for-each loop.
     */
    public Map<String, Field> transformToModel(FieldEntity[] fieldEntityArray) {
        Map<String, Field> fieldMap = new HashMap<>();
        for (FieldEntity field : fieldEntityArray) {
            fieldMap.put(field.getFieldName(), new Field(field));
        }
        return fieldMap;
    }

    /**
     * Groups params by name and keeps array order inside each group. For example, entities named
     * a, b, a give {a=[a1, a2], b=[b1]}. An empty array gives an empty map.
     */
    public Map<String, List<Param>> transformToModel(ParamEntity[] paramEntityArray) {
        Map<String, List<Param>> paramMap = new HashMap<>();
        List<Param> paramList;
        for (ParamEntity paramEntity : paramEntityArray) {
            Param param = Param.fromParamEntity(paramEntity);
            // A fresh list is only kept when the name has not been seen yet; otherwise the
            // existing list for that name is reused and added to.
            paramList = new ArrayList<>();
            if (paramMap.containsKey(param.getParamName())) {
                paramList = paramMap.get(param.getParamName());
            }
            paramList.add(param);
            paramMap.put(param.getParamName(), paramList);
        }
        return paramMap;
    }
}
