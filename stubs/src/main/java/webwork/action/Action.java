/* Stand-in for the host's API: only the members this plug-in calls. */
package webwork.action;

public interface Action {
    String SUCCESS = "success";
    String ERROR = "error";
    String INPUT = "input";
    String NONE = "none";
    String LOGIN = "login";

    String execute() throws Exception;
}
