/*
 * Maps one ACCESS_GROUP row: a required group name tied to its owning access manager by the
 * ACCESS_MANAGER_ID foreign key, which ActiveObjects derives from the getAccessManager accessor.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * REST API group entity
 */
@Preload
@Table("ACCESS_GROUP")
public interface AccessGroupEntity extends Entity {

	String ID_COLUMN = "ID";
	String GROUP_NAME_COLUMN = "GROUP_NAME";
	String ACCESS_MANAGER_ID_COLUMN = "ACCESS_MANAGER_ID";

	@NotNull
	AccessManagerEntity getAccessManager();

	void setAccessManager(AccessManagerEntity accessManagerEntity);

	@NotNull
	String getGroupName();

	void setGroupName(String groupName);

}
