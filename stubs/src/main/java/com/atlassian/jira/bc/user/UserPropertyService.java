/* Stand-in for the host's API: entity properties stored on users. */
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface UserPropertyService extends EntityPropertyService {
}
