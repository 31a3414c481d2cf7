/* Stand-in for the host's API: only the members this plug-in calls. */
package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

/** Something that writes itself as JSON. */
public interface Jsonable {
    void write(Writer writer) throws IOException;
}
