/*
 * Creates, finds and deletes field rows through ActiveObjects, where each row holds a field name
 * and a class name and points to its parent through three nullable id columns. Create returns null
 * instead of throwing when the name, class name or every parent id is missing. Reads return the
 * array from find, and deletes pass entities straight to ActiveObjects.
 */
package pl.com.tt.thescheduler.model.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.model.ao.FieldEntity;

@Component
public class FieldDaoImpl implements FieldDao {

    /**
     * Used only to report a field rejected for having no parent id.
     */
    private static final Logger logger = Logger.getLogger(FieldDaoImpl.class.getName());

    private final ActiveObjects activeObjects;

    @Autowired
    public FieldDaoImpl(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    //CREATE

    @Override
    public FieldEntity create(String fieldName, String fieldClassName, Integer scheduledIssue, Integer scheduledSubtask, Integer sISubtask) {
        if (fieldName != null && fieldClassName != null && fieldClassName != null) {
            // At least one parent id is required; when all three are null, the error is logged and
            // null is returned instead of an exception.
            if (scheduledIssue == null && scheduledSubtask == null && sISubtask == null) {
                logger.error("Cannot save field with name " + fieldName + " because of the lack a parent ID");
                return null;
            }
            FieldEntity fieldEntity = activeObjects.create(FieldEntity.class,
                    new DBParam("FIELD_NAME", fieldName),
                    new DBParam("FIELD_CLASS_NAME", fieldClassName),
                    new DBParam("SCHEDULED_ISSUE_ID", scheduledIssue),
                    new DBParam("SCHEDULED_SUBTASK_ID", scheduledSubtask),
                    new DBParam("SI_SUBTASK_ID", sISubtask)
            );
            fieldEntity.save();
            return fieldEntity;
        }
        // Reached when the name or class name is null; nothing is logged in this case.
        return null;
    }

    //READ

    @Override
    public FieldEntity[] readAllForScheduledIssue(Integer scheduledIssue) {

        return activeObjects.find(FieldEntity.class,Query.select().where("SCHEDULED_ISSUE_ID = ?", scheduledIssue));
    }

    @Override
    public FieldEntity[] readAllForScheduledSubtask(Integer scheduledSubtask) {
        return activeObjects.find(FieldEntity.class,Query.select().where("SCHEDULED_SUBTASK_ID = ?", scheduledSubtask));
    }

    @Override
    public FieldEntity[] readAllForSISubtask(Integer sISubtask) {
        return activeObjects.find(FieldEntity.class,Query.select().where("SI_SUBTASK_ID = ?", sISubtask));
    }

    @Override
    public FieldEntity[] readAllForParent(Integer scheduledIssue, Integer scheduledSubtask, Integer sISubtask) {
        // A field matches if any one of the three parent columns equals its argument, so passing
        // several ids can return fields from different parents.
        return activeObjects.find(FieldEntity.class,
                Query.select().where("SCHEDULED_ISSUE_ID = ? OR SCHEDULED_SUBTASK_ID = ? OR SI_SUBTASK_ID = ?",
                        scheduledIssue, scheduledSubtask, sISubtask)
                );
    }

    @Override
    public FieldEntity read(Integer fieldId) {
        return activeObjects.get(FieldEntity.class, fieldId);
    }

    //DELETE

    @Override
    public void delete(Integer fieldId) {
        this.delete(this.read(fieldId));
    }

    @Override
    public void delete(FieldEntity issueEntity) {
        // Wrapped in an array because ActiveObjects.delete takes an array of entities.
        activeObjects.delete(new RawEntity[]{issueEntity});
    }

    @Override
    public void delete(RawEntity<?>[] res) {
        activeObjects.delete(res);
    }

}
