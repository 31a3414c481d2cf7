/*
 * Loads an uploaded backup XML file, checks it against an XSD read from the plugin's resources and
 * unmarshals it with JAXB into a TheSchedulerBackup tree. loadFileAndGetProjectList walks that
 * tree and returns beans for the projects its scheduled issues point at. doExecute parses the file
 * again and hands the backup plus the chosen project IDs to ImportLogic.restore, then copies the
 * returned lists of skipped items into a result bean. Each public method collects messages in its
 * own ErrorCollection and raises them inside a REST error exception, and each deletes the file
 * after parsing succeeds.
 */
package pl.com.tt.thescheduler.importexport.xml;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.com.tt.thescheduler.backup.logic.ImportLogic;
import pl.com.tt.thescheduler.backup.model.ObjectFactory;
import pl.com.tt.thescheduler.backup.model.ScheduledIssueElement;
import pl.com.tt.thescheduler.backup.model.TheSchedulerBackup;
import pl.com.tt.thescheduler.backup.model.TheSchedulerData;
import pl.com.tt.thescheduler.beans.ImportXMLResultBean;
import pl.com.tt.thescheduler.beans.ProjectBean;
import pl.com.tt.thescheduler.rest.exceptions.BadRequestJiraErrorResponseException;
import pl.com.tt.thescheduler.rest.exceptions.InternalServerErrorResponseException;
import pl.com.tt.thescheduler.service.TheSchedulerBeanService;

@Component
public class ImportScheduledIssuesXML {

    private static final Logger log = LoggerFactory.getLogger(ImportScheduledIssuesXML.class);

    private final ProjectManager projectManager;
    private final PluginAccessor pluginAccessor;
    private final I18nHelper i18nHelper;
    private final ImportLogic importLogic;
    private final TheSchedulerBeanService theSchedulerBeanService;

    /**
     * ProjectManager, PluginAccessor and I18nHelper are imported from the host application through
     * Spring Scanner, while ImportLogic and the bean service are this plugin's own components.
     */
    @Autowired
    public ImportScheduledIssuesXML(@ComponentImport ProjectManager projectManager, @ComponentImport PluginAccessor pluginAccessor,
                                    @ComponentImport I18nHelper i18nHelper, ImportLogic importLogic, TheSchedulerBeanService theSchedulerBeanService) {

        this.projectManager = projectManager;
        this.pluginAccessor = pluginAccessor;
        this.i18nHelper = i18nHelper;
        this.importLogic = importLogic;
        this.theSchedulerBeanService = theSchedulerBeanService;
    }

    public Set<ProjectBean> loadFileAndGetProjectList(File importProjectsFile) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        Set<ProjectBean> projectBeans = new HashSet<>();
        try {
            TheSchedulerBackup backupData = getSchedulerBackup(importProjectsFile);

            TheSchedulerData tsData = backupData.getTheSchedulerData();
            // checkExistDataFromImportFile throws when the backup holds no TheSchedulerData, so
            // the loop below never reads from a null data object.
            checkExistDataFromImportFile(errorCollection, tsData);
            List<ScheduledIssueElement> siElements = tsData.getScheduledIssueElement();

            for (ScheduledIssueElement siElement : siElements) {
                long projectId = siElement.getProjectId();
                Project project = projectManager.getProjectObj(projectId);
                // Elements whose project ID matches no project in this instance are skipped, so
                // the result can be empty; repeated IDs produce repeated beans, which the Set
                // keeps once only if ProjectBean's equals and hashCode treat them as equal.
                if (project != null) {
                    ProjectBean projectBean = theSchedulerBeanService.getProjectBean(project);
                    projectBeans.add(projectBean);
                }
            }
            // Deletion comes after the loop, so any exception before this point leaves the
            // uploaded file on disk.
            importProjectsFile.delete();
        } catch (UnmarshalException ex) {
            String errorMessage = i18nHelper.getText("pl.com.tt.thescheduler.errors.import-file.empty");
            errorCollection.addErrorMessage(errorMessage);
            log.error("Error on import scheduled issue", ex);
            throw new BadRequestJiraErrorResponseException(errorCollection);
        } catch (Exception ex) {
            // The reported message is the localized text followed by the current time as
            // Timestamp.toString prints it (yyyy-mm-dd hh:mm:ss.fffffffff).
            String timestamp = new Timestamp(System.currentTimeMillis()).toString();
            String errorMessage = String.format("%s %s", i18nHelper.getText("pl.com.tt.thescheduler.errors.import-internal.error"), timestamp);
            errorCollection.addErrorMessage(errorMessage);
            log.error("Error on import scheduled issue", ex);
        }

        // Errors can be present here only after the generic catch has recorded one, because every
        // other path that adds a message throws straight away.
        if (errorCollection.hasAnyErrors()) {
            throw new InternalServerErrorResponseException(errorCollection);
        }
        return projectBeans;
    }

    public ImportXMLResultBean doExecute(File importProjectsFile, List<Long> projectIDs) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        ImportXMLResultBean importXMLResultBean = new ImportXMLResultBean();
        try {
            TheSchedulerBackup backupData = getSchedulerBackup(importProjectsFile);

            TheSchedulerData tsData = backupData.getTheSchedulerData();
            checkExistDataFromImportFile(errorCollection, tsData);

            // The file is removed before restore runs, so it is already gone if the restore then
            // fails.
            importProjectsFile.delete();

            // restore takes string IDs, so each Long becomes its decimal text, for example 10100L
            // becomes "10100"; a null projectIDs list throws here and ends in the generic catch.
            List<String> projectIDsInString = projectIDs.stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());

            // The result map is read by fixed keys; any key that restore leaves out arrives as
            // null on the result bean.
            Map<String, Collection<String>> ignoredSIs = importLogic.restore(backupData, projectIDsInString);
            importXMLResultBean.setDuplicatedScheduledIssue(ignoredSIs.get("DUPLICATED_SI_LIST"));
            importXMLResultBean.setIgnoredUsers(ignoredSIs.get("IGNORED_USERS"));
            importXMLResultBean.setIgnoredGroups(ignoredSIs.get("IGNORED_GROUPS"));
            importXMLResultBean.setIgnoredRoles(ignoredSIs.get("IGNORED_ROLES"));
        } catch (Exception ex) {
            String timestamp = new Timestamp(System.currentTimeMillis()).toString();
            String errorMessage = String.format("%s %s", i18nHelper.getText("pl.com.tt.thescheduler.errors.export-internal.error"), timestamp);
            errorCollection.addErrorMessage(errorMessage);
            log.error("Error on export scheduled issue {}", ex);
        }

        if (errorCollection.hasAnyErrors()) {
            throw new InternalServerErrorResponseException(errorCollection);
        }
        return importXMLResultBean;
    }

    /**
     * Adds the empty-file message and throws at once, so callers never continue with a null data
     * object.
     */
    private void checkExistDataFromImportFile(ErrorCollection errorCollection, TheSchedulerData tsData) {
        if (tsData == null) {
            errorCollection.addErrorMessage(i18nHelper.getText("pl.com.tt.thescheduler.errors.import-file.empty"));
            throw new BadRequestJiraErrorResponseException(errorCollection);
        }
    }

    /**
     * Builds a fresh schema and JAXB context on every call; the schema must be attached to the
     * unmarshaller before unmarshal so that validation runs while the document is read.
     */
    private TheSchedulerBackup getSchedulerBackup(File importProjectsFile) throws JAXBException, SAXException, ParserConfigurationException {
        String schemaFileName = "export/schema/" + "ExportSchema.xsd";
        String objectFactoryFQN = "pl.com.tt.thescheduler.backup.model";
        File backupFile = importProjectsFile;
        InputStream xmlSchemaStream = pluginAccessor.getDynamicResourceAsStream(schemaFileName);
        // Passing ObjectFactory's class loader makes JAXB load the package's generated model
        // classes from the loader that holds them, rather than from the thread's context loader.
        JAXBContext jaxbContext = JAXBContext.newInstance(objectFactoryFQN, ObjectFactory.class.getClassLoader());
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = schemaFactory.newSchema(new StreamSource(xmlSchemaStream));
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // With the schema attached, unmarshal validates as it reads, so a non-conforming document
        // fails with an UnmarshalException.
        unmarshaller.setSchema(schema);

        // The uploaded file is untrusted, so external entities and DTDs are not resolved
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // JAXB binds elements by their namespace, so the SAX reader must be namespace-aware or
        // elements will not map to their bound classes.
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
        // Giving the unmarshaller a SAXSource built on this reader makes it parse with the
        // features set above instead of its own parser; the file URI serves as the system ID.
        SAXSource backupSource = new SAXSource(xmlReader, new InputSource(backupFile.toURI().toString()));
        // If the root element is bound to any other type, this cast fails with ClassCastException,
        // which both callers report as an internal error.
        return (TheSchedulerBackup) unmarshaller.unmarshal(backupSource);
    }
}
