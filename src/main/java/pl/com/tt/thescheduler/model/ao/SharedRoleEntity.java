/*
 * Maps a SHARED_ROLE row holding a required numeric role ID under a job share, linked through the
 * SCHEDULED_JOB_SHARE_ID column.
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
@Table("SHARED_ROLE")
public interface SharedRoleEntity extends Entity {

	String ID_COLUMN = "ID";
	String ROLE_ID_COLUMN = "ROLE_ID";
	String SCHEDULED_JOB_SHARE_ID_COLUMN = "SCHEDULED_JOB_SHARE_ID";

	/**
	 * Rows appear in ScheduledJobShareEntity.getSharedRoles by matching this link.
	 */
	@NotNull
	ScheduledJobShareEntity getScheduledJobShare();

	void setScheduledJobShare(ScheduledJobShareEntity scheduledJobShare);

	@NotNull
	Long getRoleID();

	void setRoleID(Long roleId);

}
