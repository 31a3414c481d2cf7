/*
 * Maps a SHARED_USER row holding a required user key under a job share, linked through the
 * SCHEDULED_JOB_SHARE_ID column.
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
@Table("SHARED_USER")
public interface SharedUserEntity extends Entity {

	String ID_COLUMN = "ID";
	String USER_KEY_COLUMN = "USER_KEY";
	String SCHEDULED_JOB_SHARE_ID_COLUMN = "SCHEDULED_JOB_SHARE_ID";

	/**
	 * Rows appear in ScheduledJobShareEntity.getSharedUsers by matching this link.
	 */
	@NotNull
	ScheduledJobShareEntity getScheduledJobShare();

	void setScheduledJobShare(ScheduledJobShareEntity scheduledJobShareEntity);

	@NotNull
	String getUserKey();

	void setUserKey(String userKey);

}
