/*
 * Maps an ACC_MANAGER_V2 row that stores only a required lead flag. Its role, user and group
 * children live in their own tables.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * REST API access manager entity
 */
@Preload
@Table("ACC_MANAGER_V2")
public interface AccessManagerEntity extends Entity {

	String ID_COLUMN = "ID";
	String LEAD_COLUMN = "LEAD";

	@NotNull
	Boolean isLead();

	void setLead(Boolean lead);

	/**
	 * These lists are read-only queries over rows whose ACCESS_MANAGER_ID matches this ID, so a
	 * child is linked by calling its own setAccessManager.
	 */
	@OneToMany
	AccessRoleEntity[] getAccessRoles();

	@OneToMany
	AccessUserEntity[] getAccessUsers();

	@OneToMany
	AccessGroupEntity[] getAccessGroups();

}
