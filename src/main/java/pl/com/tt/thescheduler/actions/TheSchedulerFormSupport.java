/*
 * Base class for the plugin's forms that span several requests. It keeps per-form state in a map
 * stored in the HTTP session under "formContext_" plus a form id. This lets values such as the
 * referer survive between the request that shows a form and the one that submits it. doDefault
 * creates a fresh id and map; later requests carry the id back, and getFormContext finds or
 * recreates the map. The constructor also requires the web resources the form pages use.
 */
package pl.com.tt.thescheduler.actions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.action.util.FieldsResourceIncluder;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;

public abstract class TheSchedulerFormSupport extends JiraWebActionSupport
{
    private JiraAuthenticationContext jiraAuthenticationContext;
    private FieldScreenRendererFactory fieldScreenRendererFactory;
    /**
     * Identifies this form's entry in the session; null until doDefault generates one or the
     * request sets it.
     */
    private String formId;
    private Map<String,Object> formContext;
    private String action;

    public TheSchedulerFormSupport(final JiraAuthenticationContext jiraAuthenticationContext,
                                   final FieldScreenRendererFactory fieldScreenRendererFactory,
                                   final PageBuilderService pbs,
                                   final FieldsResourceIncluder fieldResourceIncluder)
    {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        fieldResourceIncluder.includeFieldResourcesForCurrentUser();
        RequiredResources rr = pbs.assembler().resources();
        rr.requireContext("jira.create.issue");
        rr.requireWebResource("com.atlassian.auiplugin:ajs");
        rr.requireWebResource("com.atlassian.auiplugin:aui-experimental-page-layout");
        rr.requireWebResource("com.atlassian.auiplugin:aui-experimental-progress-tracker");
        rr.requireWebResource("com.atlassian.auiplugin:aui-experimental-buttons");
        rr.requireWebResource("jira.webresources:calendar");
        // The calendar resource is chosen per language, for example calendar-en; an IOException
        // while finding the language falls back to en.
        String language = null;
        try
        {
            language = getLanguage();
        }
        catch (IOException e)
        {
            language = "en";
            e.printStackTrace();
        }
        rr.requireWebResource("jira.webresources:calendar-" + language);
    }

    public String doDefault() throws Exception
    {
        // A random UUID for each opened form keeps two forms open in the same session from sharing
        // one context.
        formId = UUID.randomUUID().toString();

        formContext = new HashMap<String,Object>();

        Map<String,Object> sessionMap = ActionContext.getSession();
        sessionMap.put("formContext_" + formId,formContext);

        final HttpServletRequest httpServletRequest = ActionContext.getRequest();
        String referer = httpServletRequest.getHeader("referer");
        setReferer(referer);

        // Returns "none" after setup; overriding actions decide their own result.
        return "none";
    }

    public String getFormId()
    {
        return formId;
    }

    public void setFormId(String formId)
    {
        this.formId = formId;
    }

    public void removeFormContext()
    {
        Map<String,Object> sessionMap = ActionContext.getSession();
        sessionMap.remove("formContext_" + formId);
    }

    public Map<String,Object> getFormContext()
    {
        // The field caches the map for this request; the session is read only on first access.
        if (formContext == null)
        {
            final Map<String,Object> sessionMap = ActionContext.getSession();
            formContext = (Map<String,Object>) sessionMap.get("formContext_" + formId);

            if (formContext == null)
            {
                formContext = new HashMap<String,Object>();
                sessionMap.put("formContext_" + formId,formContext);
            }
        }

        return formContext;
    }

    public boolean hasFormContext()
    {
        final Map<String,Object> sessionMap = ActionContext.getSession();
        // Checks the session directly and ignores the cached field.
        return sessionMap.containsKey("formContext_" + formId);
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getReferer()
    {
        // Reading goes through getFormContext, so it can create an empty context and then return
        // null.
        return (String) getFormContext().get("referer");
    }

    public void setReferer(String referer)
    {
        getFormContext().put("referer",referer);
    }

    public boolean getHasAnyErrors()
    {
        return getHasErrorMessages() || getHasErrors();
    }

    protected FieldScreenRenderer getFieldScreenRenderer(final ApplicationUser user, final Issue issue)
    {
        ApplicationUser originalLoggedInUser = jiraAuthenticationContext.getLoggedInUser();

        jiraAuthenticationContext.setLoggedInUser(user);
        // The renderer for the create-issue operation is built while the given user is set as
        // logged in, so it reflects that user's view of the fields. The previous user is restored
        // afterwards.
        final FieldScreenRenderer fieldScreenRenderer = fieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.CREATE_ISSUE_OPERATION);
        jiraAuthenticationContext.setLoggedInUser(originalLoggedInUser);
        return fieldScreenRenderer;
    }
}
