/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
