/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

public interface WebResourceDataProvider {
    Jsonable get();
}
