package pl.com.tt.thescheduler.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.com.tt.thescheduler.model.ao.AccessGroupEntity;

/**
 * No no-arg constructor is declared, so every instance comes from a group name or a stored entity.
 */
@ToString
@Setter
@Getter
public class AccessGroup {

    private Integer id;
    private String groupName;


    /**
     * Builds a group entry with no id yet, before it has been saved.
     */
    public AccessGroup(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Copies the stored entity's id and group name.
     */
    public AccessGroup(AccessGroupEntity accessGroupEntity) {
        this.id = accessGroupEntity.getID();
        this.groupName = accessGroupEntity.getGroupName();
    }

}
