package pl.com.tt.thescheduler.backup.logic.def;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Backuper logic for importing backup files
 *
 */
public interface ImportLogic {
    /**
     * Restores the given backup object. Only projects named in projectsToReplace are meant to be
     * overwritten. Any failure is passed up as a checked Exception.
     */
    Map<String, Collection<String>> restore(Object backupObject, List<String> projectsToReplace) throws Exception;
}
