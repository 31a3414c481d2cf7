/*
 * Maps an ACCESS_ROLE row linking a required numeric role ID to its owning access manager through
 * the ACCESS_MANAGER_ID column.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * REST API project role entity
 */
@Preload
@Table("ACCESS_ROLE")
public interface AccessRoleEntity extends Entity {

	String ID_COLUMN = "ID";
	String ROLE_ID_COLUMN = "ROLE_ID";
	String ACCESS_MANAGER_ID_COLUMN = "ACCESS_MANAGER_ID";

	/**
	 * Not null, so a manager must be supplied when a role row is created.
	 */
	@NotNull
	AccessManagerEntity getAccessManager();

	void setAccessManager(AccessManagerEntity accessManagerEntity);

	@NotNull
	Long getRoleID();

	void setRoleID(Long roleId);

}
