/* Stand-in for the host's API: the base of the plug-in's webwork actions, with only the members
 * the actions call. Host services come from ComponentAccessor; request data from ActionContext. */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

import webwork.action.Action;
import webwork.action.ActionContext;

public abstract class JiraWebActionSupport implements Action, ErrorCollection, I18nHelper {
    /** Prefix of the result of getRedirect(..); the launcher sends a redirect to the rest. */
    public static final String REDIRECT_RESULT_PREFIX = "redirect:";
    /** Session key under which setSelectedProjectId stores the project id. */
    public static final String SELECTED_PROJECT_ID = "jira.selected.project.id";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final SimpleErrorCollection errors = new SimpleErrorCollection();
    private String redirectUrl;

    /** Runs validation, then doExecute() when it found no errors; INPUT otherwise. */
    @Override
    public String execute() throws Exception {
        doValidation();
        if (hasAnyErrors()) {
            return INPUT;
        }
        return doExecute();
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    protected void doValidation() {
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    // --- i18n and user

    protected JiraAuthenticationContext getJiraAuthenticationContext() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class);
    }

    public I18nHelper getI18nHelper() {
        return getJiraAuthenticationContext().getI18nHelper();
    }

    @Override
    public String getText(String key) {
        return getI18nHelper().getText(key);
    }

    @Override
    public String getText(String key, Object... parameters) {
        return getI18nHelper().getText(key, parameters);
    }

    public ApplicationUser getLoggedInUser() {
        JiraAuthenticationContext context = getJiraAuthenticationContext();
        return context == null ? null : context.getLoggedInUser();
    }

    public Locale getLocale() {
        JiraAuthenticationContext context = getJiraAuthenticationContext();
        Locale locale = context == null ? null : context.getLocale();
        return locale != null ? locale : Locale.getDefault();
    }

    /** The language code of the user's locale, e.g. "en". */
    public String getLanguage() throws IOException {
        return getLocale().getLanguage();
    }

    // --- host services

    public ProjectManager getProjectManager() {
        return ComponentAccessor.getComponent(ProjectManager.class);
    }

    public boolean hasProjectPermission(ProjectPermissionKey permission, Project project) {
        return ComponentAccessor.getComponent(PermissionManager.class).hasPermission(permission, project, getLoggedInUser());
    }

    public void setSelectedProjectId(Long projectId) {
        ActionContext.getSession().put(SELECTED_PROJECT_ID, projectId);
    }

    public Long getSelectedProjectId() {
        return (Long) ActionContext.getSession().get(SELECTED_PROJECT_ID);
    }

    // --- redirects

    /** Remembers url as this request's redirect target and returns the result naming it. */
    public String getRedirect(String url) {
        // Always redirects to url. Jira's getRedirect first prefers a returnUrl set on the action,
        // sends the redirect itself and returns NONE. This stub instead returns a "redirect:"
        // result for the launcher.
        redirectUrl = url == null || url.isEmpty() ? "/" : url;
        return REDIRECT_RESULT_PREFIX + redirectUrl;
    }

    /** As getRedirect(url); the host's check of the target's safety is not made here. */
    public String getRedirect(String url, boolean allowUnsafeRedirect) {
        return getRedirect(url);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    // --- errors (ErrorCollection, kept in a SimpleErrorCollection)

    @Override
    public void addError(String field, String message) {
        errors.addError(field, message);
    }

    @Override
    public void addErrorMessage(String message) {
        errors.addErrorMessage(message);
    }

    @Override
    public Map<String, String> getErrors() {
        return errors.getErrors();
    }

    @Override
    public Collection<String> getErrorMessages() {
        return errors.getErrorMessages();
    }

    @Override
    public void addErrorCollection(ErrorCollection other) {
        errors.addErrorCollection(other);
    }

    @Override
    public boolean hasAnyErrors() {
        return errors.hasAnyErrors();
    }

    public boolean getHasErrors() {
        return !errors.getErrors().isEmpty();
    }

    public boolean getHasErrorMessages() {
        return !errors.getErrorMessages().isEmpty();
    }
}
