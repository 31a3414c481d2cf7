/*
 * Filters upcoming-execution rows by free text and keeps a row when any selected column contains
 * the text, ignoring case. The two public entry points differ only in whether the project key
 * column is searched. Column values are read through a map from column to extractor. The result
 * column is not compared by its raw enum name but by its translated label, built from a second map
 * of i18n keys.
 */
package pl.com.tt.thescheduler.service;

import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.com.tt.thescheduler.beans.FutureFireBean;
import pl.com.tt.thescheduler.model.ao.FireHistoryEntryEntity;

@Component
public class UpcomingExecutionsFilteringService {
    private final I18nHelper i18nHelper;

    @Autowired
    public UpcomingExecutionsFilteringService(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    /**
     * Searches execution time, project key, job name and translated result.
     */
    public List<FutureFireBean> filterWithProjectKey(List<FutureFireBean> futureFireBeans, String filterText) {
        List<UpcomingExecutionsColumn> columnsToFilter = Arrays.asList(UpcomingExecutionsColumn.EXECUTION_TIME,
                UpcomingExecutionsColumn.PROJECT_KEY, UpcomingExecutionsColumn.SCHEDULED_JOB_NAME,
                UpcomingExecutionsColumn.EXECUTION_RESULT);
        return filterByColumnsContainingText(futureFireBeans, filterText, columnsToFilter);
    }

    /**
     * Same search as filterWithProjectKey but without the project key column, so text that matches
     * only a project key is not found here.
     */
    public List<FutureFireBean> filterWithoutProjectKey(List<FutureFireBean> futureFireBeans, String filterText) {
        List<UpcomingExecutionsColumn> columnsToFilter = Arrays.asList(UpcomingExecutionsColumn.EXECUTION_TIME,
                UpcomingExecutionsColumn.SCHEDULED_JOB_NAME, UpcomingExecutionsColumn.EXECUTION_RESULT);
        return filterByColumnsContainingText(futureFireBeans, filterText, columnsToFilter);
    }

    private List<FutureFireBean> filterByColumnsContainingText(List<FutureFireBean> upcomingExecutionBeans, String filterText,
                                                               List<UpcomingExecutionsColumn> columnsToFilter) {
        // A blank or null filter returns a new list holding all rows, so callers always get a copy
        // rather than the list they passed in.
        if (StringUtils.isBlank(filterText)) {
            return new ArrayList<>(upcomingExecutionBeans);
        }

        Predicate<FutureFireBean> columnsFilter = buildTextFilter(filterText, columnsToFilter);
        return upcomingExecutionBeans.stream()
                .filter(columnsFilter)
                .collect(Collectors.toList());
    }

    /**
     * For one bean, each column is turned into its string and the bean passes as soon as one
     * contains the text. For example, "abc" matches a job named "XABCY".
     * StringUtils.containsIgnoreCase returns false for a null column value, so a missing value
     * just fails that column.
     */
    private Predicate<FutureFireBean> buildTextFilter(String text, List<UpcomingExecutionsColumn> columnsToFilter) {
        return upcomingExecutionBean -> columnsToFilter.stream()
                .map(FIELD_VALUE_EXTRACTORS::get)
                .map(extractor -> extractor.apply(upcomingExecutionBean))
                .anyMatch(column -> StringUtils.containsIgnoreCase(column, text));
    }

    /**
     * This is an instance field rather than a static one because the result extractor is bound to
     * this object's i18nHelper. A column missing from this map would make the lookup return null
     * and fail when applied.
     */
    private final Map<UpcomingExecutionsColumn, FieldValueExtractor> FIELD_VALUE_EXTRACTORS = ImmutableMap.<UpcomingExecutionsColumn, FieldValueExtractor>builder()
            .put(UpcomingExecutionsColumn.EXECUTION_TIME, FutureFireBean::getExecutionTimeString)
            .put(UpcomingExecutionsColumn.PROJECT_KEY, FutureFireBean::getProjectKey)
            .put(UpcomingExecutionsColumn.SCHEDULED_JOB_NAME, FutureFireBean::getScheduledJobName)
            .put(UpcomingExecutionsColumn.EXECUTION_RESULT, this::getExecutionResultFullName)
            .build();

    /**
     * Result names outside the five keys below fall back to an empty key, which is still passed to
     * i18nHelper.getText.
     */
    private String getExecutionResultFullName(FutureFireBean futureFireBean) {
        return i18nHelper.getText(EXECUTION_RESULT_I18N_KEYS.getOrDefault(futureFireBean.getExecutionResult(), ""));
    }

    /**
     * Keyed by ExecutionResult.name(), so FutureFireBean.getExecutionResult must return that exact
     * enum name for a label to be found. This map is only read when a filter runs, after
     * construction has finished.
     */
    private final Map<String, String> EXECUTION_RESULT_I18N_KEYS = ImmutableMap.<String, String>builder()
            .put(FireHistoryEntryEntity.ExecutionResult.CREATE_ISSUE.name(), "pl.com.tt.thescheduler.tabpanel.created-issue")
            .put(FireHistoryEntryEntity.ExecutionResult.CALENDAR_DAY_OFF.name(), "pl.com.tt.thescheduler.tabpanel.calendar-day-off")
            .put(FireHistoryEntryEntity.ExecutionResult.SKIPPED.name(), "pl.com.tt.thescheduler.tabpanel.skipped")
            .put(FireHistoryEntryEntity.ExecutionResult.INCREASE_PRIORITY.name(), "pl.com.tt.thescheduler.tabpanel.increase")
            .put(FireHistoryEntryEntity.ExecutionResult.NONE.name(), "pl.com.tt.thescheduler.tabpanel.none")
            .build();

    enum UpcomingExecutionsColumn {
        EXECUTION_TIME, PROJECT_KEY, SCHEDULED_JOB_NAME, EXECUTION_RESULT
    }

    /**
     * Narrows Function to bean-to-String so the extractor map can hold both method references and
     * this::getExecutionResultFullName.
     */
    @FunctionalInterface
    interface FieldValueExtractor extends Function<FutureFireBean, String> {}
}
