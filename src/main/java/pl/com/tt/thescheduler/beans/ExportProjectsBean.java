/*
 * Collects export options: flags for skipping disabled or invalid projects, an export-all switch
 * and a list of project ids. Lombok @Data supplies a no-argument constructor, equals, hashCode and
 * toString, while the hand-written accessors replace the ones it would generate.
 */
package pl.com.tt.thescheduler.beans;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class ExportProjectsBean {
    private boolean skipDisabled;
    private boolean skipInvalid;
    private boolean exportAll;
    /**
     * Null until set; the setter stores the caller's list reference directly.
     */
    private List<Long> projectIdsList;

    public boolean isSkipDisabled() {
        return skipDisabled;
    }

    public boolean isSkipInvalid() {
        return skipInvalid;
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public List<Long> getProjectIdsList() {
        return projectIdsList;
    }

    public void setSkipDisabled(boolean skipDisabled) {
        this.skipDisabled = skipDisabled;
    }

    public void setSkipInvalid(boolean skipInvalid) {
        this.skipInvalid = skipInvalid;
    }

    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

    public void setProjectIdsList(List<Long> projectIdsList) {
        this.projectIdsList = projectIdsList;
    }
}
