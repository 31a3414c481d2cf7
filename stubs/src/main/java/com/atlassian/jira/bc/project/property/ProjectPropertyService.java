/* Stand-in for the host's API: entity properties stored on projects. */
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface ProjectPropertyService extends EntityPropertyService {
}
