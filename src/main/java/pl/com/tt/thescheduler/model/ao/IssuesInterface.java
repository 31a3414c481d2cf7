package pl.com.tt.thescheduler.model.ao;

import net.java.ao.schema.Default;

public interface IssuesInterface extends MainIssueInterface {

    String ISSUE_LINK_TYPE_ID_COLUMN = "ISSUE_LINK_TYPE_ID";
    String INCREASE_PRIORITY_COLUMN = "INCREASE_PRIORITY";
    String CREATE_WHEN_RESOLUTION_COLUMN = "CREATE_WHEN_RESOLUTION";
    String CREATE_WHEN_MAX_VALUE_COLUMN = "CREATE_WHEN_MAX_VALUE";
    String CREATE_LINKED_TYPE_COLUMN = "CREATE_LINKED_TYPE";
    String LAST_REAL_ISSUE_ID_COLUMN = "LAST_REAL_ISSUE_ID";
    String INITIAL_ISSUE_STATUS_ID_COLUMN = "INITIAL_ISSUE_STATUS_ID";

    Long getIssueLinkTypeId();

    void setIssueLinkTypeId(Long linkTypeId);

    /**
     * This column has no default, so it may hold null, and unboxing the result without a check
     * would throw.
     */
    Boolean isIncreasePriority();

    void setIncreasePriority(Boolean priority);

    /**
     * The column default applies to rows created without a value. A new row gets true here and
     * false for createWhenMaxValue.
     */
    @Default("true")
    Boolean isCreateWhenResolution();

    void setCreateWhenResolution(Boolean resolution);

    @Default("false")
    Boolean isCreateWhenMaxValue();

    void setCreateWhenMaxValue(Boolean maxValue);

    /**
     * Type of logic for linking created issue with the previously created ones
     */
    enum CreateLinkedType {
        /**
         * Each constant carries a display label returned by getName, for example LAST gives
         * "Last". That label is separate from Enum.name(), which returns "LAST".
         */
        NONE("None"), LAST("Last"), ALL("All");

        private final String name;

        CreateLinkedType(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
    }

    CreateLinkedType getCreateLinkedType();

    void setCreateLinkedType(CreateLinkedType createLinkedType);

    Long getLastRealIssueId();

    void setLastRealIssueId(Long lastRealIssueId);

    String getInitialIssueStatusId();

    void setInitialIssueStatusId(String initialIssueStatusId);

}
