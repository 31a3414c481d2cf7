/*
 * Base columns shared by issue-like entities: a required issue type ID, plus field and param rows
 * found through their back-references to the implementing table.
 */
package pl.com.tt.thescheduler.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface MainIssueInterface extends Entity {

	String ID_COLUMN = "ID";
	String ISSUE_TYPE_ID_COLUMN = "ISSUE_TYPE_ID";

	@NotNull
	Long getIssueTypeId();

	void setIssueTypeId(Long issueTypeId);

	@OneToMany
	FieldEntity[] getFields();

	@OneToMany
	ParamEntity[] getParams();

}
