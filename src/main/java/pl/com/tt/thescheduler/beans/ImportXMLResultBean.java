/*
 * Reports the outcome of an XML import as four string collections of duplicated or ignored
 * entries.
 */
package pl.com.tt.thescheduler.beans;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
@Data
public class ImportXMLResultBean {
    /**
     * Each collection starts as an empty list, not null, so entries can be added without first
     * calling a setter.
     */
    private Collection<String> duplicatedScheduledIssue = new ArrayList<>();
    private Collection<String> ignoredUsers = new ArrayList<>();
    private Collection<String> ignoredGroups = new ArrayList<>();
    private Collection<String> ignoredRoles = new ArrayList<>();
}
