/*
 * Named result keys for the plugin's actions; each constant carries the string an action returns.
 */
package pl.com.tt.thescheduler.actions;

public enum TheSchedulerAction {
    NO_PROJECT_ADMIN_PERMISSION("no-project-admin-permission");

    private String actionKey;

    TheSchedulerAction(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getActionKey() {
        return actionKey;
    }
}
