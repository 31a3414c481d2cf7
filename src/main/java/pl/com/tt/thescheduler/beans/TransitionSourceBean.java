/*
 * Describes the issue a transition starts from, for JSON: its key, the name of its type and that
 * type's icon, all strings, with value equality over the three.
 */
package pl.com.tt.thescheduler.beans;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TransitionSourceBean {
    /**
     * Issue key as given; it is compared and hashed exactly, with no trimming or case folding.
     */
    private String issueKey;
    private String issueTypeName;
    private String issueTypeIcon;

    public String getIssueKey() {
        return issueKey;
    }

    public String getIssueTypeName() {
        return issueTypeName;
    }

    public String getIssueTypeIcon() {
        return issueTypeIcon;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public void setIssueTypeName(String issueTypeName) {
        this.issueTypeName = issueTypeName;
    }

    public void setIssueTypeIcon(String issueTypeIcon) {
        this.issueTypeIcon = issueTypeIcon;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TransitionSourceBean)) return false;
        TransitionSourceBean other = (TransitionSourceBean) o;
        // Lets a subclass that narrows canEqual refuse equality from either side, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        Object this$issueKey = this.getIssueKey();
        Object other$issueKey = other.getIssueKey();
        // String.equals is case-sensitive, so keys that differ only in case are unequal.
        if (this$issueKey == null ? other$issueKey != null : !this$issueKey.equals(other$issueKey)) return false;
        Object this$issueTypeName = this.getIssueTypeName();
        Object other$issueTypeName = other.getIssueTypeName();
        if (this$issueTypeName == null ? other$issueTypeName != null : !this$issueTypeName.equals(other$issueTypeName))
            return false;
        Object this$issueTypeIcon = this.getIssueTypeIcon();
        Object other$issueTypeIcon = other.getIssueTypeIcon();
        if (this$issueTypeIcon == null ? other$issueTypeIcon != null : !this$issueTypeIcon.equals(other$issueTypeIcon))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TransitionSourceBean;
    }

    /**
     * Combines the three strings in equals order as result * 59 + hash, with 43 for null; all-null
     * fields give 102, then 6061, then 6061 * 59 + 43 = 357642.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $issueKey = this.getIssueKey();
        result = result * 59 + ($issueKey == null ? 43 : $issueKey.hashCode());
        Object $issueTypeName = this.getIssueTypeName();
        result = result * 59 + ($issueTypeName == null ? 43 : $issueTypeName.hashCode());
        Object $issueTypeIcon = this.getIssueTypeIcon();
        result = result * 59 + ($issueTypeIcon == null ? 43 : $issueTypeIcon.hashCode());
        return result;
    }

    /**
     * Null fields print as "null", so an unset icon shows as issueTypeIcon=null.
     */
    public String toString() {
        return "TransitionSourceBean(issueKey=" + this.getIssueKey() + ", issueTypeName=" + this.getIssueTypeName() + ", issueTypeIcon=" + this.getIssueTypeIcon() + ")";
    }
}
