/*
 * Maps an ACCESS_USER row linking a required user key string to its owning access manager through
 * the ACCESS_MANAGER_ID column.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * REST API user entity
 */
@Preload
@Table("ACCESS_USER")
public interface AccessUserEntity extends Entity {

	String ID_COLUMN = "ID";
	String USER_KEY_COLUMN = "USER_KEY";
	String ACCESS_MANAGER_ID_COLUMN = "ACCESS_MANAGER_ID";

	/**
	 * Both columns are not null, so the manager and user key must be given when the row is
	 * created.
	 */
	@NotNull
	AccessManagerEntity getAccessManager();

	void setAccessManager(AccessManagerEntity accessManagerEntity);

	@NotNull
	String getUserKey();

	void setUserKey(String userKey);

}
