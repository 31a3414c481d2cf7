/* Stand-in for the host's API: the handler a plug-in implements to move a user's data to another user. */
package com.atlassian.jira.user.anonymize;

import java.util.Collection;

import com.atlassian.jira.bc.ServiceResult;

public interface OwnershipTransferHandler {
    Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter parameter);

    ServiceResult update(OwnershipTransferParameter parameter);
}
