/*
 * Export scopes whose toString yields the lowercase keys "all" and "selected".
 */
package pl.com.tt.thescheduler.backup;

public enum ExportType {
	ALL("all"), SELECTED("selected");

	private String value;

	ExportType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
