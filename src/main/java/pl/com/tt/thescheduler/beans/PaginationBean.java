package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * One page of results together with the total number of results across all pages.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"entries", "totalCount"})))
@JsonAutoDetect
public class PaginationBean<T> {
    private List<T> entries;
    // Counts the results of all pages, so it can be larger than entries.size().
    private int totalCount;
}
