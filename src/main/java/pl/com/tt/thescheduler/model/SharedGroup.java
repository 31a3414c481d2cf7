package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.com.tt.thescheduler.model.ao.SharedGroupEntity;

/**
 * No no-arg constructor is declared, so each share is built either from a group name or from its
 * stored entity.
 */
@Getter
@Setter
@ToString
public class SharedGroup {
    private Integer id;
    private String groupName;

    /**
     * Id stays null, which marks a share not yet persisted.
     */
    public SharedGroup(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Keeps the persisted id so the group can be matched to its stored row.
     */
    public SharedGroup(SharedGroupEntity sharedGroupEntity) {
        this.id = sharedGroupEntity.getID();
        this.groupName = sharedGroupEntity.getGroupName();
    }
}
