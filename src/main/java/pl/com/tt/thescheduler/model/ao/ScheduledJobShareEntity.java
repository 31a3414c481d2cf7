/*
 * Maps a SHARE_JOB row describing a job's sharing settings: an everyone flag, a lead flag, and
 * role, user and group rows that reference this row through SCHEDULED_JOB_SHARE_ID. The job link
 * and project ID are nullable, and ShareType records the sharing scope.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Representation of job sharing settings in the database
 */
@Preload
@Table("SHARE_JOB")
public interface ScheduledJobShareEntity extends Entity {

	String ID_COLUMN = "ID";
	String EVERYONE_COLUMN = "EVERYONE";
	String LEAD_COLUMN = "LEAD";
	String SCHEDULED_JOB_ID_COLUMN = "SCHEDULED_JOB_ID";
	String PROJECT_ID_COLUMN = "PROJECT_ID";
	String SHARE_TYPE_COLUMN = "SHARE_TYPE";

	/**
	 * Both flags are not null, so they must be supplied when the row is created.
	 */
	@NotNull
	Boolean isEveryone();

	void setEveryone(Boolean everyone);

	@NotNull
	Boolean isLead();

	void setLead(Boolean lead);

	@OneToMany
	SharedRoleEntity[] getSharedRoles();

	@OneToMany
	SharedUserEntity[] getSharedUsers();

	@OneToMany
	SharedGroupEntity[] getSharedGroups();

    /**
     * ScheduledJobEntity.getScheduledIssueShared reads this row one-to-one by matching the
     * SCHEDULED_JOB_ID column.
     */
    ScheduledJobEntity getScheduledJob();
	void setScheduledJob(ScheduledJobEntity scheduledJob);

    Long getProjectId();
	void setProjectId(Long projectId);

    /**
     * Type of sharing
     */
	enum ShareType {
        /**
         * Trigger entity job
         */
		JOB,
        /**
         * JIRA project-based trigger
         */
		PROJECT,
        /**
         * TTS global trigger
         */
		GLOBAL}

	ShareType getShareType();

    void setShareType(ScheduledJobShareEntity.ShareType shareType);
}
