/*
 * Lists and carries out the transfer of one user's references in the scheduler's stored data to
 * another user, as a Jira ownership transfer handler. getAffectedEntities checks counts in the
 * DAOs and returns up to two entries, each linking to an admin page: one for access manager
 * records, one for scheduled-issue data (shared users, job creators and modifiers, field
 * parameters holding the user key, fire history executors). update rewrites the same stores from
 * the current key to the target key, one DAO call after another. Custom field ids are read from
 * CustomFieldManager on every call, so the matched user picker fields are the ones present at that
 * moment. A nested builder assembles an instance from the same eight collaborators the constructor
 * takes.
 */
package pl.com.tt.thescheduler.gdpr;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.RenderableField;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.com.tt.thescheduler.model.dao.AccessUserDao;
import pl.com.tt.thescheduler.model.dao.FireHistoryEntryDao;
import pl.com.tt.thescheduler.model.dao.ParamDao;
import pl.com.tt.thescheduler.model.dao.ScheduledJobDao;
import pl.com.tt.thescheduler.model.dao.SharedUserDao;
import pl.com.tt.thescheduler.service.UrlService;

@Scanned
public class TheSchedulerUserOwnershipTransferHandler implements OwnershipTransferHandler
{
	private static final Logger log = LoggerFactory.getLogger(TheSchedulerUserOwnershipTransferHandler.class);
	/**
	 * Built-in issue fields that hold a user; their ids are matched as param names alongside the
	 * user picker custom field ids.
	 */
	private static final String ASSIGNEE_FIELD_ID = "assignee";
	private static final String REPORTER_FIELD_ID = "reporter";

	private final CustomFieldManager customFieldManager;
	private final WebResourceUrlProvider webResourceUrlProvider;
	private final AccessUserDao accessUserDao;
	private final FireHistoryEntryDao fireHistoryEntryDao;
	private final ParamDao paramDao;
	private final ScheduledJobDao scheduledJobDao;
	private final SharedUserDao sharedUserDao;
	private final UrlService urlService;

	@Autowired
	public TheSchedulerUserOwnershipTransferHandler(
			@ComponentImport CustomFieldManager customFieldManager, @ComponentImport WebResourceUrlProvider webResourceUrlProvider, AccessUserDao accessUserDao,
			FireHistoryEntryDao fireHistoryEntryDao, ParamDao paramDao, ScheduledJobDao scheduledJobDao, SharedUserDao sharedUserDao, UrlService urlService)
	{
		this.customFieldManager = customFieldManager;
		this.webResourceUrlProvider = webResourceUrlProvider;
		this.accessUserDao = accessUserDao;
		this.fireHistoryEntryDao = fireHistoryEntryDao;
		this.paramDao = paramDao;
		this.scheduledJobDao = scheduledJobDao;
		this.sharedUserDao = sharedUserDao;
		this.urlService = urlService;
	}

	@Nonnull
	@Override
	public Collection<AffectedEntity> getAffectedEntities(@Nonnull OwnershipTransferParameter ownershipTransferParameter)
	{
		List<AffectedEntity> affectedEntities = new LinkedList<>();
		String originalUserKey = ownershipTransferParameter.getCurrentUserKey();

		List<CustomField> customFieldList = customFieldManager.getCustomFieldObjects();
		// Param names whose stored values may hold a user key: assignee, reporter and every
		// single- or multi-user picker custom field. For example, with one UserCFType field
		// customfield_10100 and no multi pickers, the list is [assignee, reporter,
		// customfield_10100].
		List<String> allUserPickerCustomFieldIds = Stream.concat(
				Stream.of(ASSIGNEE_FIELD_ID, REPORTER_FIELD_ID),
				customFieldList.stream()
						.filter(customField -> customField.getCustomFieldType() instanceof UserCFType || customField.getCustomFieldType() instanceof MultiUserCFType)
						.map(RenderableField::getId)
		).collect(Collectors.toList());

		// The access manager entry is added only when at least one access record holds the key;
		// its link is the base URL followed by the relative link from UrlService, and URI.create
		// throws IllegalArgumentException if that text is not a valid URI.
		if (accessUserDao.countUserKeys(originalUserKey) > 0)
		{
			affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
					.descriptionKey("pl.com.tt.thescheduler.actions.access-manager.title")
					.link(new AffectedEntityLink(URI.create(webResourceUrlProvider.getBaseUrl() + urlService.getAccessManagerLink()),"pl.com.tt.thescheduler.actions.access-manager"))
					.build()
			);
		}

		// The four counts short-circuit, so later queries are skipped once one is positive, and
		// any number of hits yields a single scheduled-issues entry. Here both single and multi
		// pickers are checked with the contains count, while update matches single pickers by
		// equality.
		if (sharedUserDao.countUserKeys(originalUserKey) > 0
				|| scheduledJobDao.countUserKeysForCreatorAndModifier(originalUserKey) > 0
				|| paramDao.countContainsValuesForParamNames(originalUserKey, allUserPickerCustomFieldIds) > 0
				|| fireHistoryEntryDao.countUserKeysForExecutors(originalUserKey) > 0)
		{
			affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
					.descriptionKey("pl.com.tt.thescheduler.tabpanel.scheduled-issues")
					.link(new AffectedEntityLink(URI.create(webResourceUrlProvider.getBaseUrl() + urlService.getManageScheduledIssuesLink()),"pl.com.tt.thescheduler.actions.manage"))
					.build()
			);
		}

		// Empty when the user is referenced nowhere, meaning the handler has nothing to show.
		return affectedEntities;
	}

	@Nonnull
	@Override
	public ServiceResult update(@Nonnull OwnershipTransferParameter ownershipTransferParameter)
	{
		String originalUserKey = ownershipTransferParameter.getCurrentUserKey();
		String targetUserKey = ownershipTransferParameter.getTransferToUserKey();

		// Each step is a separate DAO call whose result is not checked; if one throws, the
		// exception leaves update and the later steps do not run.
		updateAccessManagerUserKeys(originalUserKey, targetUserKey);
		updateSharedUserKeys(originalUserKey, targetUserKey);
		updateScheduledJobCreatorKeys(originalUserKey, targetUserKey);
		updateScheduledJobModifierKeys(originalUserKey, targetUserKey);
		updateSIFieldsUserKeys(originalUserKey, targetUserKey);
		updateFireHistoryExecutorUserKeys(originalUserKey, targetUserKey);

		// Returned without adding any errors, so the result never reports a failure by itself.
		return new ServiceResultImpl();
	}

	private void updateAccessManagerUserKeys(String originalUserKey, String targetUserKey)
	{
		accessUserDao.updateUserKeys(originalUserKey, targetUserKey);
	}

	private void updateSharedUserKeys(String originalUserKey, String targetUserKey)
	{
		sharedUserDao.updateUserKeys(originalUserKey, targetUserKey);
	}

	private void updateScheduledJobCreatorKeys(String originalUserKey, String targetUserKey)
	{
		scheduledJobDao.replaceCreators(originalUserKey, targetUserKey);
	}

	private void updateScheduledJobModifierKeys(String originalUserKey, String targetUserKey)
	{
		scheduledJobDao.replaceModifiers(originalUserKey, targetUserKey);
	}

	/**
	 * Splits the fields by type: assignee, reporter and single user pickers are updated where the
	 * stored value equals the key, multi-user pickers where the stored value contains it.
	 */
	private void updateSIFieldsUserKeys(String originalUserKey, String targetKey)
	{
		List<CustomField> customFieldList = customFieldManager.getCustomFieldObjects();
		List<String> userPickerCustomFieldIds = Stream.concat(
				Stream.of(ASSIGNEE_FIELD_ID, REPORTER_FIELD_ID),
				customFieldList.stream()
						.filter(customField -> customField.getCustomFieldType() instanceof UserCFType)
						.map(RenderableField::getId)
		).collect(Collectors.toList());
		List<String> multiUserPickerCustomFieldIds = customFieldList.stream()
				.filter(customField -> customField.getCustomFieldType() instanceof MultiUserCFType)
				.map(RenderableField::getId)
				.collect(Collectors.toList());

		// This list always holds at least assignee and reporter, so this branch always runs.
		if (!userPickerCustomFieldIds.isEmpty())
		{
			paramDao.updateEqualValuesForParamNames(originalUserKey, targetKey, userPickerCustomFieldIds);
		}
		// Skipped when no MultiUserCFType fields exist.
		if (!multiUserPickerCustomFieldIds.isEmpty())
		{
			paramDao.updateContainsValuesForParamNames(originalUserKey, targetKey, multiUserPickerCustomFieldIds);
		}
	}

	private void updateFireHistoryExecutorUserKeys(String originalUserKey, String targetKey)
	{
		fireHistoryEntryDao.replaceExecutorUserKeys(originalUserKey, targetKey);
	}

    public static TheSchedulerUserOwnershipTransferHandlerBuilder builder() {
        return new TheSchedulerUserOwnershipTransferHandlerBuilder();
    }

    /**
     * Fluent builder; each setter stores its argument and returns the same builder so calls can be
     * chained.
     */
    public static class TheSchedulerUserOwnershipTransferHandlerBuilder {
        private CustomFieldManager customFieldManager;
		private WebResourceUrlProvider webResourceUrlProvider;
        private AccessUserDao accessUserDao;
        private FireHistoryEntryDao fireHistoryEntryDao;
        private ParamDao paramDao;
        private ScheduledJobDao scheduledJobDao;
        private SharedUserDao sharedUserDao;
		private UrlService urlService;

        TheSchedulerUserOwnershipTransferHandlerBuilder() {
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder customFieldManager(CustomFieldManager customFieldManager) {
            this.customFieldManager = customFieldManager;
            return this;
        }

		public TheSchedulerUserOwnershipTransferHandlerBuilder webResourceUrlProvider(WebResourceUrlProvider webResourceUrlProvider)
		{
            this.webResourceUrlProvider = webResourceUrlProvider;
			return this;
		}

        public TheSchedulerUserOwnershipTransferHandlerBuilder accessUserDao(AccessUserDao accessUserDao) {
            this.accessUserDao = accessUserDao;
            return this;
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder fireHistoryEntryDao(FireHistoryEntryDao fireHistoryEntryDao) {
            this.fireHistoryEntryDao = fireHistoryEntryDao;
            return this;
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder paramDao(ParamDao paramDao) {
            this.paramDao = paramDao;
            return this;
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder scheduledJobDao(ScheduledJobDao scheduledJobDao) {
            this.scheduledJobDao = scheduledJobDao;
            return this;
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder sharedUserDao(SharedUserDao sharedUserDao) {
            this.sharedUserDao = sharedUserDao;
            return this;
        }

        public TheSchedulerUserOwnershipTransferHandlerBuilder urlService(UrlService urlService) {
            this.urlService = urlService;
            return this;
        }

        /**
         * Any collaborator not set on the builder is passed to the constructor as null.
         */
        public TheSchedulerUserOwnershipTransferHandler build() {
            return new TheSchedulerUserOwnershipTransferHandler(customFieldManager, webResourceUrlProvider, accessUserDao,
					fireHistoryEntryDao, paramDao, scheduledJobDao, sharedUserDao, urlService);
        }

        /**
         * Lists every collaborator held by the builder, using each one's own toString.
         */
        @Override
        public String toString() {
            return "TheSchedulerUserOwnershipTransferHandler.TheSchedulerUserOwnershipTransferHandlerBuilder(" +
                    "customFieldManager=" + this.customFieldManager + ", webResourceUrlProvider=" + webResourceUrlProvider +
							", accessUserDao=" + this.accessUserDao + ", fireHistoryEntryDao=" + this.fireHistoryEntryDao + ", paramDao=" +
                    this.paramDao + ", scheduledJobDao=" + this.scheduledJobDao + ", sharedUserDao=" + this.sharedUserDao +
					", urlService=" + this.urlService + ")";
        }
    }
}
