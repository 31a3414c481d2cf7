/*
 * Maps a CREATED_ISSUE row recording one issue ID produced by a fire-history entry. An entry lists
 * these rows through getCreatedIssueEntities.
 */
package pl.com.tt.thescheduler.model.ao;

import lombok.NonNull;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Representation of issue created from Schedule in the database
 */
@Preload
@Table("CREATED_ISSUE")
public interface CreatedIssueEntity extends Entity {

	String ID_COLUMN = "ID";
	String ISSUE_ID_COLUMN = "ISSUE_ID";
	/**
	 * The value matches the column that ActiveObjects derives from getFireHistoryEntryEntity, not
	 * the shorter constant name.
	 */
	String FIRE_HISTORY_ENTRY_ID_COLUMN = "FIRE_HISTORY_ENTRY_ENTITY_ID";

	Long getIssueId();

	void setIssueId(Long issueId);

	@NonNull
	FireHistoryEntryEntity getFireHistoryEntryEntity();

	void setFireHistoryEntryEntity(FireHistoryEntryEntity fireHistoryEntryEntity);

}
