/*
 * Maps a SHARED_GROUP row naming one group listed under a job share. It links to its
 * ScheduledJobShareEntity through the required SCHEDULED_JOB_SHARE_ID column.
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
@Table("SHARED_GROUP")
public interface SharedGroupEntity extends Entity {

	String ID_COLUMN = "ID";
	String GROUP_NAME_COLUMN = "GROUP_NAME";
	String SCHEDULED_JOB_SHARE_ID_COLUMN = "SCHEDULED_JOB_SHARE_ID";

	/**
	 * Rows appear in ScheduledJobShareEntity.getSharedGroups by matching this link.
	 */
	@NotNull
	ScheduledJobShareEntity getScheduledJobShare();

	void setScheduledJobShare(ScheduledJobShareEntity scheduledJobShareEntity);

	@NotNull
	String getGroupName();

	void setGroupName(String groupName);

}
