/*
 * Stores and loads three kinds of scheduled issue template, namely scheduled issues, scheduled
 * subtasks and SI subtasks, together with their fields and params. create and update choose the
 * DAO by runtime type, then write each field and param against one of three parent ids and leave
 * the other two null. update replaces all stored fields and params rather than merging them. Reads
 * turn stored entities into model objects, swapping user keys in user-type params for user names
 * and resolving the initial status. Creating or deleting an SI subtask renumbers the remaining SI
 * subtasks of its parent through fixSISubtaskSequence, so sequences stay consecutive from zero.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.fields.CustomFieldValidator;
import pl.com.tt.thescheduler.model.AbstractIssue;
import pl.com.tt.thescheduler.model.Field;
import pl.com.tt.thescheduler.model.Param;
import pl.com.tt.thescheduler.model.SISubtask;
import pl.com.tt.thescheduler.model.ScheduledIssue;
import pl.com.tt.thescheduler.model.ScheduledSubtask;
import pl.com.tt.thescheduler.model.ao.FieldEntity;
import pl.com.tt.thescheduler.model.ao.IssuesInterface;
import pl.com.tt.thescheduler.model.ao.ParamEntity;
import pl.com.tt.thescheduler.model.ao.SISubtaskEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledIssueEntity;
import pl.com.tt.thescheduler.model.ao.ScheduledSubtaskEntity;
import pl.com.tt.thescheduler.model.dao.FieldDao;
import pl.com.tt.thescheduler.model.dao.ParamDao;
import pl.com.tt.thescheduler.model.dao.SISubtaskDao;
import pl.com.tt.thescheduler.model.dao.ScheduledIssueDao;
import pl.com.tt.thescheduler.model.dao.ScheduledSubtaskDao;

@Component
public class ScheduledIssueServiceImpl implements ScheduledIssueService {

    /**
     * DAOs for the three issue kinds and for their fields and params, followed by Jira components
     * that serve the option, custom field, user and status lookups.
     */
    private CustomFieldValidator customFieldValidator;
    private FieldDao fieldDao;
    private ParamDao paramDao;
    private ScheduledIssueDao scheduledIssueDao;
    private SISubtaskDao siSubtaskDao;
    private ScheduledSubtaskDao scheduledSubtaskDao;
    private TransformationHelperServiceImpl transformationHelperService;

    private ApplicationProperties applicationProperties;
    private CustomFieldManager customFieldManager;
    private UserManager userManager;
    private StatusManager statusManager;
    private WorkflowManager workflowManager;

    @Autowired
    public ScheduledIssueServiceImpl(CustomFieldValidator customFieldValidator,
            FieldDao fieldDao,
            ParamDao paramDao,
            ScheduledIssueDao scheduledIssueDao,
            SISubtaskDao siSubtaskDao,
            ScheduledSubtaskDao scheduledSubtaskDao,
            TransformationHelperServiceImpl transformationHelperService,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport StatusManager statusManager,
            @ComponentImport WorkflowManager workflowManager) {
        this.customFieldValidator = customFieldValidator;
        this.fieldDao = fieldDao;
        this.paramDao = paramDao;
        this.scheduledIssueDao = scheduledIssueDao;
        this.siSubtaskDao = siSubtaskDao;
        this.scheduledSubtaskDao = scheduledSubtaskDao;
        this.transformationHelperService = transformationHelperService;
        this.applicationProperties = applicationProperties;
        this.customFieldManager = customFieldManager;
        this.userManager = userManager;
        this.statusManager = statusManager;
        this.workflowManager = workflowManager;
    }

    @Override
    public AbstractIssue create(AbstractIssue scheduledIssue, Integer scheduledJobId) {
        // Only the id that matches the issue's kind gets set. Fields and params pass all three ids
        // to their DAOs, so each row attaches to that one parent.
        Integer scheduledIssueId = null;
        Integer scheduledSubtaskId = null;
        Integer sISubtaskId = null;

        // ScheduledSubtask is tested before ScheduledIssue, so an object that is an instance of
        // both goes to the subtask DAO.
        if (scheduledIssue instanceof ScheduledSubtask) {
            IssuesInterface createdIssue = scheduledSubtaskDao.create((ScheduledSubtask) scheduledIssue, scheduledJobId);
            scheduledSubtaskId = createdIssue.getID();
            // The generated id is copied onto the model, so the caller gets back the stored
            // identity.
            scheduledIssue.setId(createdIssue.getID());
        } else if (scheduledIssue instanceof ScheduledIssue) {
            IssuesInterface createdIssue = scheduledIssueDao.create((ScheduledIssue) scheduledIssue, scheduledJobId);
            scheduledIssueId = createdIssue.getID();
            scheduledIssue.setId(createdIssue.getID());
        } else if (scheduledIssue instanceof SISubtask) {
            SISubtaskEntity siSE = siSubtaskDao.create((SISubtask) scheduledIssue);
            sISubtaskId = siSE.getID();
            scheduledIssue.setId(siSE.getID());
            // Renumbering runs right after insertion, before the fields and params are written.
            // Example: a parent holding sequences 0 and 1 plus a new subtask with a null sequence
            // ends with the new one at 2.
            fixSISubtaskSequence(((SISubtask) scheduledIssue).getParentSI());
        }

        // Fields and params are written only after the parent row exists, because each one needs
        // the parent id.
        for (Field field : scheduledIssue.getFields().values()) {
            fieldDao.create(field.getFieldName(), field.getFieldClassName(), scheduledIssueId, scheduledSubtaskId, sISubtaskId);
        }

        for (List<Param> paramList : scheduledIssue.getParams().values()) {
            for (Param param : paramList) {
                paramDao.create(param, scheduledIssueId, scheduledSubtaskId, sISubtaskId);
            }
        }
        return scheduledIssue;
    }

    @Override
    public AbstractIssue update(AbstractIssue scheduledIssue) {
        Integer scheduledIssueId = null;
        Integer scheduledSubtaskId = null;
        Integer sISubtaskId = null;

        // The parent id is taken from the row the DAO returns, the same way as in create.
        if (scheduledIssue instanceof ScheduledSubtask) {
            IssuesInterface createdIssue = scheduledSubtaskDao.update((ScheduledSubtask) scheduledIssue);
            scheduledSubtaskId = createdIssue.getID();
        } else if (scheduledIssue instanceof ScheduledIssue) {
            IssuesInterface createdIssue = scheduledIssueDao.update((ScheduledIssue) scheduledIssue);
            scheduledIssueId = createdIssue.getID();
        } else if (scheduledIssue instanceof SISubtask) {
            SISubtaskEntity siSE = siSubtaskDao.update((SISubtask) scheduledIssue);
            sISubtaskId = siSE.getID();
        }
        // Every stored param and field of the parent is deleted and then recreated from the model,
        // so an entry removed from the model disappears from storage.
        ParamEntity[] paramEntityArray = paramDao.readAllForParent(scheduledIssueId, scheduledSubtaskId, sISubtaskId);
        paramDao.delete(paramEntityArray);
        FieldEntity[] fieldEntityArray = fieldDao.readAllForParent(scheduledIssueId, scheduledSubtaskId, sISubtaskId);
        fieldDao.delete(fieldEntityArray);

        for (Field field : scheduledIssue.getFields().values()) {
            fieldDao.create(field.getFieldName(), field.getFieldClassName(), scheduledIssueId, scheduledSubtaskId, sISubtaskId);
        }

        for (List<Param> paramList : scheduledIssue.getParams().values()) {
            for (Param param : paramList) {
                paramDao.create(param, scheduledIssueId, scheduledSubtaskId, sISubtaskId);
            }
        }
        return scheduledIssue;
    }

    @Override
    public void delete(AbstractIssue scheduledIssue) {
        // Params and fields listed on the model are deleted by their own ids before the parent row
        // is removed.
        for (List<Param> paramList : scheduledIssue.getParams().values()) {
            for (Param param : paramList) {
                paramDao.delete(param.getId());
            }
        }

        for (Field field : scheduledIssue.getFields().values()) {
            fieldDao.delete(field.getId());
        }

        // ScheduledSubtask needs an exact class match, while the other kinds use instanceof, so a
        // subclass of ScheduledSubtask falls through to the later branches.
        if (scheduledIssue.getClass().equals(ScheduledSubtask.class)) {
            scheduledSubtaskDao.delete((ScheduledSubtask) scheduledIssue);
        } else if (scheduledIssue instanceof ScheduledIssue) {
            scheduledIssueDao.delete((ScheduledIssue) scheduledIssue);
        } else if (scheduledIssue instanceof SISubtask) {
            // The parent id is read before the row is deleted, then used to close the gap in the
            // remaining sequences. Example: deleting sequence 1 from 0, 1, 2 leaves 0 and 2, which
            // become 0 and 1.
            Integer scheduledJobId = ((SISubtask) scheduledIssue).getParentSI();
            siSubtaskDao.delete((SISubtask) scheduledIssue);
            fixSISubtaskSequence(scheduledJobId);
        }
    }


    @Override
    public List<SISubtask> readAllScheduledSubtaskForSJ(Integer scheduledJobId) {
        // Converts each stored SI subtask of the scheduled job in the order the DAO returns them.
        // Each conversion also maps user keys in params to user names.
        List<SISubtask> sISubtaskToReturn = new ArrayList<>();
        for (SISubtaskEntity sISubtaskEntity : siSubtaskDao.readForScheduledJob(scheduledJobId)) {
            sISubtaskToReturn.add(getSISubtask(sISubtaskEntity));
        }
        return sISubtaskToReturn;
    }

    @Override
    public SISubtask readSISubtaskById(Integer id) {
        SISubtaskEntity sise = siSubtaskDao.read(id);
        // Returns null when no row has the id, instead of converting.
        return sise == null ? null : getSISubtask(sise);
    }

    @Override
    public ParamEntity[] getParamsWithUserNames(ParamEntity[] paramEntities) {
        // Rewrites param values in place on the given entities and returns the same array.
        for (ParamEntity param : paramEntities) {
            // The custom field is resolved by the param name. Only user picker and multi user
            // picker types are converted, and names that match no custom field are left alone.
            if (customFieldValidator.isCustomField(param.getParamName())) {
                String fieldName = param.getParamName();
                CustomField customField = customFieldManager.getCustomFieldObject(fieldName);
                if (customField != null) {
                    String customFieldTypeName = customField.getCustomFieldType().getKey();
                    if (customFieldTypeName.equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker")) {
                        // A key that resolves to no user keeps its stored value.
                        ApplicationUser user = userManager.getUserByKey(param.getParamValue());
                        if (user != null) {
                            param.setParamValue(user.getName());
                        }
                    } else if(customFieldTypeName.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")){
                        // Multi-user values are lists of keys separated by ", ". Each key that
                        // resolves is replaced by its name, keys with no user are dropped, and
                        // each kept name is followed by ", ". Example: "k1, k2" with only k1 known
                        // becomes "name1, ". A null or empty value becomes an empty string.
                        String pickerValue = param.getParamValue();
                        StringBuilder endParams = new StringBuilder();
                        if(pickerValue != null && !pickerValue.isEmpty()) {
                            String[] params = pickerValue.split(", ");
                            for(String paramName : params){
                                ApplicationUser user = userManager.getUserByKey(paramName);
                                if (user != null) {
                                    endParams.append(user.getName());
                                    endParams.append(", ");
                                }
                            }
                        }
                        param.setParamValue(endParams.toString());
                    }
                }
            } else if (param.getParamName().equals("reporter") || param.getParamName().equals("assignee")
                    && param.getParamValue() != null && !param.getParamValue().equals("-1")) {
                // The stored value is a user key, which is replaced by the user name when the user
                // is found.
                ApplicationUser user = userManager.getUserByKey(param.getParamValue());
                if (user != null) {
                    param.setParamValue(user.getName());
                }
            }
        }
        return paramEntities;
    }

    @Override
    public ScheduledIssue getScheduledIssue(ScheduledIssueEntity sie) {
        // Params pass through getParamsWithUserNames before transformation, so the model holds
        // user names where the entity held keys. The initial status is null when no status id is
        // stored.
        return new ScheduledIssue(sie.getID(),
                sie.getIssueTypeId(),
                transformationHelperService.transformToModel(sie.getFields()),
                transformationHelperService.transformToModel(getParamsWithUserNames(sie.getParams())),
                sie.isIncreasePriority(),
                sie.isCreateWhenResolution(),
                sie.isCreateWhenMaxValue(),
                sie.getCreateLinkedType(),
                sie.getIssueLinkTypeId(),
                sie.getLastRealIssueId(), getIssueStatusById(sie.getInitialIssueStatusId()));
    }

    @Override
    public ScheduledSubtask getScheduledSubtask(ScheduledSubtaskEntity sse) {
        // Built like getScheduledIssue, with the parent id added.
        return new ScheduledSubtask(sse.getID(),
                sse.getIssueTypeId(),
                transformationHelperService.transformToModel(sse.getFields()),
                transformationHelperService.transformToModel(getParamsWithUserNames(sse.getParams())),
                sse.isIncreasePriority(),
                sse.isCreateWhenResolution(),
                sse.isCreateWhenMaxValue(),
                sse.getCreateLinkedType(),
                sse.getIssueLinkTypeId(),
                sse.getLastRealIssueId(),
                sse.getParentId(), getIssueStatusById(sse.getInitialIssueStatusId()));
    }

    private Status getIssueStatusById(String statusId){
        Status status = null;
        // A blank or null id skips the lookup and yields null.
        if(StringUtils.isNotBlank(statusId)) {
            status = statusManager.getStatus(statusId);
        }
        return status;
    }

    @Override
    public SISubtask getSISubtask(SISubtaskEntity sise) {
        // The parent entity must be present, since its id is read directly. A null stored sequence
        // is carried over unchanged.
        return new SISubtask(sise.getID(),
                sise.getIssueTypeId(),
                transformationHelperService.transformToModel(sise.getFields()),
                transformationHelperService.transformToModel(getParamsWithUserNames(sise.getParams())),
                sise.getParent().getID(),
                sise.getSequence());
    }

    @Override
    public Param getParamithUserKeys(Param param) {
        return paramDao.getParamsWithUserKeys(param);
    }

    @Override
    public boolean isSubtasksAvaliable(Project project) {
        // Subtasks need both the global Jira subtask option and at least one subtask issue type in
        // the project. With the option off, no issue types are checked.
        if (!applicationProperties.getOption("jira.option.allowsubtasks")) {
            return false;
        }
        Collection<IssueType> issueTypes = project.getIssueTypes();
        for (IssueType issueType : issueTypes) {
            if (issueType.isSubTask()) return true;
        }
        return false;
    }

    @Override
    public void fixSISubtaskSequence(Integer scheduledJobId) {
        // Renumbers every SI subtask of the given parent. Subtasks that have a sequence keep their
        // sorted order and get 0, 1, 2 and so on, and subtasks without one follow in read order.
        List<SISubtask> subtasks = this.readAllScheduledSubtaskForSJ(scheduledJobId);
        List<SISubtask> nullSequenceSubtasks = new LinkedList<>();

        // Null sequences are split off first, because the equals comparison below needs a non-null
        // sequence.
        subtasks.removeIf(subtask -> {
            if (subtask.getSequence() == null) {
                nullSequenceSubtasks.add(subtask);
                return true;
            }
            return false;
        });

        // An AtomicInteger serves as a counter the lambdas can change, since captured locals must
        // be effectively final.
        AtomicInteger currentSequence = new AtomicInteger(0);

        // Sorting uses SISubtask's natural ordering, and a row is written back only when its
        // sequence changes. Example: sorted sequences 0, 2, 5 become 0, 1, 2, with two updates.
        subtasks.stream().sorted().sequential()
                .forEach(subtask -> {
                    if (!subtask.getSequence().equals(currentSequence.get())) {
                        subtask.setSequence(currentSequence.get());
                        this.siSubtaskDao.update(subtask);
                    }
                    currentSequence.incrementAndGet();
                });

        // Subtasks without a sequence are always written, numbered after the sorted ones. In the
        // example above, a null one becomes 3.
        nullSequenceSubtasks.stream().sequential()
                .forEach(subtask -> {
                    subtask.setSequence(currentSequence.get());
                    this.siSubtaskDao.update(subtask);
                    currentSequence.incrementAndGet();
                });
    }
}
