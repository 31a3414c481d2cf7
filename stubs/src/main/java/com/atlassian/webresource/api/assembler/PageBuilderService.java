/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    /** The resource assembler of the page being rendered for the current request. */
    WebResourceAssembler assembler();
}
