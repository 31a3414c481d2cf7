/*
 * Represents a subtask with an issue type, fields keyed by name, parameters grouped by name, a
 * parent id and an ordering sequence, on top of state inherited from AbstractIssue. Callers either
 * pass every value to the first constructor or fill a Builder step by step and call build().
 * Instances sort by sequence, with missing sequences last.
 */
package pl.com.tt.thescheduler.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SISubtask extends AbstractIssue implements Comparable<SISubtask> {

    private Integer parentSiId;
    private Integer sequence;

    public SISubtask(Integer id,
                     Long issueTypeId,
                     Map<String, Field> fields,
                     Map<String, List<Param>> params,
                     Integer parentId,
                     Integer sequence) {
        this.id = id;
        this.issueTypeId = issueTypeId;
        this.fields = fields;
        this.params = params;
        this.parentSiId = parentId;
        this.sequence = sequence;
    }

    /**
     * The builder's maps are handed over without copying, so later additions through the same
     * builder also show up in the built subtask.
     */
    public SISubtask(Builder builder) {
        this.id = builder.id;
        this.issueTypeId = builder.issueTypeId;
        this.fields = builder.fields;
        this.params = builder.params;
        this.parentSiId = builder.parentSiId;
        this.sequence = builder.sequence;
    }

    /**
     * Exposes parentSiId under the ParentSI accessor names.
     */
    public Integer getParentSI() {
        return parentSiId;
    }

    public void setParentSI(Integer parentSI) {
        this.parentSiId = parentSI;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public static class Builder {
        private Integer id;
        private Long projectId;
        private Long issueTypeId;
        private Map<String, Field> fields = new HashMap<>();
        private Map<String, List<Param>> params = new HashMap<>();
        private Integer parentSiId;
        private Integer sequence;

        public void setId(Integer id) {
            this.id = id;
        }

        public void setProjectId(Long projectId) {
            this.projectId = projectId;
        }

        public void setIssueTypeId(Long issueTypeId) {
            this.issueTypeId = issueTypeId;
        }

        /**
         * Keys by field name, so a second field with the same name replaces the first.
         */
        public void addField(Field field) {
            this.fields.put(field.getFieldName(), field);
        }

        /**
         * Appends to the list for the parameter's name, creating it on first use, so adding a=1
         * then a=2 maps key a to [a=1, a=2].
         */
        public void addParam(Param param) {
            List<Param> paramList = new ArrayList<>();
            if (this.params.get(param.getParamName()) != null) {
                paramList = this.params.get(param.getParamName());
            }
            paramList.add(param);
            this.params.put(param.getParamName(), paramList);
        }

        public void setParentSiId(Integer parentSiId) {
            this.parentSiId = parentSiId;
        }

        public void setSequence(Integer sequence) {
            this.sequence = sequence;
        }

        public SISubtask build() {
            return new SISubtask(this);
        }


    }

    /**
     * Orders by ascending sequence with null sequences last, so sequences 2, null, 1 sort as 1, 2,
     * null, and two nulls compare equal.
     */
    @Override
    public int compareTo(SISubtask other) {
        if (this.getSequence() == null && other.getSequence() == null) {
            return 0;
        } else if (this.getSequence() == null) {
            return 1;
        } else if (other.getSequence() == null) {
            return -1;
        } else {
            return this.getSequence().compareTo(other.getSequence());
        }
    }
}
