package pl.com.tt.thescheduler.backup.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This is the JAXB registry for the model package. Each create method builds one model class, and
 * each XmlElementDecl method wraps a single value in a named element.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName uses the same namespace. The local names are case-sensitive and must match the
     * element names on the model fields.
     */
    private final static QName _Disabled_QNAME = new QName("http://www.vendor.example", "disabled");
    private final static QName _CronExpression_QNAME = new QName("http://www.vendor.example", "cronExpression");
    private final static QName _FieldName_QNAME = new QName("http://www.vendor.example", "fieldName");
    private final static QName _ParamName_QNAME = new QName("http://www.vendor.example", "paramName");
    /**
     * Backup metadata names such as SkipDisabled start with a capital letter, while per-item names
     * such as disabled start with a lowercase letter. They are different elements.
     */
    private final static QName _SkipDisabled_QNAME = new QName("http://www.vendor.example", "SkipDisabled");
    private final static QName _ExportType_QNAME = new QName("http://www.vendor.example", "ExportType");
    private final static QName _Description_QNAME = new QName("http://www.vendor.example", "description");
    private final static QName _Name_QNAME = new QName("http://www.vendor.example", "name");
    private final static QName _CreatedBy_QNAME = new QName("http://www.vendor.example", "createdBy");
    private final static QName _SkipInvalid_QNAME = new QName("http://www.vendor.example", "SkipInvalid");
    private final static QName _DisabledAmount_QNAME = new QName("http://www.vendor.example", "DisabledAmount");
    private final static QName _InvalidAmount_QNAME = new QName("http://www.vendor.example", "InvalidAmount");
    private final static QName _PluginVersion_QNAME = new QName("http://www.vendor.example", "PluginVersion");
    private final static QName _ParamValue_QNAME = new QName("http://www.vendor.example", "paramValue");
    private final static QName _SelectedProjects_QNAME = new QName("http://www.vendor.example", "SelectedProjects");
    private final static QName _EndDate_QNAME = new QName("http://www.vendor.example", "endDate");
    private final static QName _ProjectId_QNAME = new QName("http://www.vendor.example", "projectId");
    private final static QName _IncreasePriority_QNAME = new QName("http://www.vendor.example", "increasePriority");
    private final static QName _CreateWhenResolution_QNAME = new QName("http://www.vendor.example", "createWhenResolution");
    private final static QName _CreateWhenPriorityHasMaxValue_QNAME = new QName("http://www.vendor.example", "createWhenPriorityHasMaxValue");
    private final static QName _SharedToEveryone_QNAME = new QName("http://www.vendor.example", "sharedToEveryone");
    private final static QName _SharedToLead_QNAME = new QName("http://www.vendor.example", "sharedToLead");
    private final static QName _SharedGroups_QNAME = new QName("http://www.vendor.example", "sharedGroups");
    private final static QName _SharedUsers_QNAME = new QName("http://www.vendor.example", "sharedUsers");
    private final static QName _SharedRoles_QNAME = new QName("http://www.vendor.example", "sharedRoles");
    private final static QName _BackupVersion_QNAME = new QName("http://www.vendor.example", "BackupVersion");
    private final static QName _FieldClassName_QNAME = new QName("http://www.vendor.example", "fieldClassName");
    private final static QName _BackupCreator_QNAME = new QName("http://www.vendor.example", "BackupCreator");
    private final static QName _JiraVersion_QNAME = new QName("http://www.vendor.example", "JiraVersion");
    private final static QName _IssueTypeId_QNAME = new QName("http://www.vendor.example", "issueTypeId");
    private final static QName _BackupTime_QNAME = new QName("http://www.vendor.example", "BackupTime");
    private final static QName _StartDate_QNAME = new QName("http://www.vendor.example", "startDate");
    private final static QName _SkipScheduledExecutionAfterManual_QNAME = new QName("http://www.vendor.example", "skipScheduledExecutionAfterManual");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ScheduledIssueElement }
     * 
     */
    public ScheduledIssueElement createScheduledIssueElement() {
        return new ScheduledIssueElement();
    }

    /**
     * Create an instance of {@link ParamElement }
     * 
     */
    public ParamElement createParamElement() {
        return new ParamElement();
    }

    /**
     * Create an instance of {@link SharedSIElement }
     * 
     */
    public SharedSIElement createSharedSIElement() {
        return new SharedSIElement();
    }

    /**
     * Create an instance of {@link TheSchedulerData }
     * 
     */
    public TheSchedulerData createTheSchedulerData() {
        return new TheSchedulerData();
    }

    /**
     * Create an instance of {@link TriggerElement }
     * 
     */
    public TriggerElement createTriggerElement() {
        return new TriggerElement();
    }

    /**
     * Create an instance of {@link TheSchedulerBackup }
     * 
     */
    public TheSchedulerBackup createTheSchedulerBackup() {
        return new TheSchedulerBackup();
    }

    /**
     * Create an instance of {@link BackupInformation }
     * 
     */
    public BackupInformation createBackupInformation() {
        return new BackupInformation();
    }

    /**
     * Create an instance of {@link FieldElement }
     * 
     */
    public FieldElement createFieldElement() {
        return new FieldElement();
    }

    /**
     * Create an instance of {@link FireHistoryElement }
     * 
     */
    public FireHistoryElement createFireHistoryElement() {
        return new FireHistoryElement();
    }
    
    /**
     * Create an instance of {@link SISubtaskElement }
     * 
     */
    public SISubtaskElement createSISubtaskElement() {
        return new SISubtaskElement();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "disabled")
    public JAXBElement<Boolean> createDisabled(Boolean value) {
        return new JAXBElement<Boolean>(_Disabled_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "cronExpression")
    public JAXBElement<String> createCronExpression(String value) {
        return new JAXBElement<String>(_CronExpression_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "fieldName")
    public JAXBElement<String> createFieldName(String value) {
        return new JAXBElement<String>(_FieldName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "paramName")
    public JAXBElement<String> createParamName(String value) {
        return new JAXBElement<String>(_ParamName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "SkipDisabled")
    public JAXBElement<Boolean> createSkipDisabled(Boolean value) {
        return new JAXBElement<Boolean>(_SkipDisabled_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "ExportType")
    public JAXBElement<String> createExportType(String value) {
        return new JAXBElement<String>(_ExportType_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "description")
    public JAXBElement<String> createDescription(String value) {
        return new JAXBElement<String>(_Description_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "name")
    public JAXBElement<String> createName(String value) {
        return new JAXBElement<String>(_Name_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "createdBy")
    public JAXBElement<String> createCreatedBy(String value) {
        return new JAXBElement<String>(_CreatedBy_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "SkipInvalid")
    public JAXBElement<Boolean> createSkipInvalid(Boolean value) {
        return new JAXBElement<Boolean>(_SkipInvalid_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "DisabledAmount")
    public JAXBElement<Integer> createDisabledAmount(Integer value) {
        return new JAXBElement<Integer>(_DisabledAmount_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "InvalidAmount")
    public JAXBElement<Integer> createInvalidAmount(Integer value) {
        return new JAXBElement<Integer>(_InvalidAmount_QNAME, Integer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "PluginVersion")
    public JAXBElement<String> createPluginVersion(String value) {
        return new JAXBElement<String>(_PluginVersion_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "paramValue")
    public JAXBElement<String> createParamValue(String value) {
        return new JAXBElement<String>(_ParamValue_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "SelectedProjects")
    public JAXBElement<String> createSelectedProjects(String value) {
        return new JAXBElement<String>(_SelectedProjects_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "endDate")
    public JAXBElement<Long> createEndDate(Long value) {
        return new JAXBElement<Long>(_EndDate_QNAME, Long.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "projectId")
    public JAXBElement<Long> createProjectId(Long value) {
        return new JAXBElement<Long>(_ProjectId_QNAME, Long.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "increasePriority")
    public JAXBElement<Boolean> createIncreasePriority(Boolean value) {
        return new JAXBElement<Boolean>(_IncreasePriority_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "createWhenResolution")
    public JAXBElement<Boolean> createCreateWhenResolution(Boolean value) {
        return new JAXBElement<Boolean>(_CreateWhenResolution_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "createWhenPriorityHasMaxValue")
    public JAXBElement<Boolean> createCreateWhenPriorityHasMaxValue(Boolean value) {
        return new JAXBElement<Boolean>(_CreateWhenPriorityHasMaxValue_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "sharedToEveryone")
    public JAXBElement<Boolean> createSharedToEveryone(Boolean value) {
        return new JAXBElement<Boolean>(_SharedToEveryone_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "sharedToLead")
    public JAXBElement<Boolean> createSharedToLead(Boolean value) {
        return new JAXBElement<Boolean>(_SharedToLead_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "sharedGroups")
    public JAXBElement<String> createSharedGroups(String value) {
        return new JAXBElement<String>(_SharedGroups_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "sharedUsers")
    public JAXBElement<String> createSharedUsers(String value) {
        return new JAXBElement<String>(_SharedUsers_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "sharedRoles")
    public JAXBElement<String> createSharedRoles(String value) {
        return new JAXBElement<String>(_SharedRoles_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "BackupVersion")
    public JAXBElement<String> createBackupVersion(String value) {
        return new JAXBElement<String>(_BackupVersion_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "fieldClassName")
    public JAXBElement<String> createFieldClassName(String value) {
        return new JAXBElement<String>(_FieldClassName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "BackupCreator")
    public JAXBElement<String> createBackupCreator(String value) {
        return new JAXBElement<String>(_BackupCreator_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "JiraVersion")
    public JAXBElement<String> createJiraVersion(String value) {
        return new JAXBElement<String>(_JiraVersion_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "issueTypeId")
    public JAXBElement<Long> createIssueTypeId(Long value) {
        return new JAXBElement<Long>(_IssueTypeId_QNAME, Long.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "BackupTime")
    public JAXBElement<String> createBackupTime(String value) {
        return new JAXBElement<String>(_BackupTime_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Long }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "startDate")
    public JAXBElement<Long> createStartDate(Long value) {
        return new JAXBElement<Long>(_StartDate_QNAME, Long.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example", name = "skipScheduledExecutionAfterManual")
    public JAXBElement<Boolean> createSkipScheduledExecutionAfterManual(Boolean value) {
        return new JAXBElement<Boolean>(_SkipScheduledExecutionAfterManual_QNAME, Boolean.class, null, value);
    }

}
