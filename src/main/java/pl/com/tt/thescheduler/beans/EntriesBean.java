/*
 * Pairs a result list with a flag saying whether the result limit was hit. Lombok @Data adds
 * equals, hashCode and toString but skips the accessors written by hand, and the explicit
 * constructors stop it from adding one.
 */
package pl.com.tt.thescheduler.beans;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Class is used to display list of results and flag saying if limit
 * (maxResults) has been reached.
 */
@Data
@JsonAutoDetect
public class EntriesBean<T> {
    private List<T> entries;
    /**
     * Package-private and false unless set, so the one-argument constructor reports the limit as
     * not reached.
     */
    boolean limitReached;

    public EntriesBean(List<T> entries) {
        super();
        this.entries = entries;
    }

    public List<T> getEntries() {
        return entries;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public void setEntries(List<T> entries) {
        this.entries = entries;
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

    /**
     * Lets bean tools map the two properties onto this constructor's arguments in order.
     */
    @ConstructorProperties({ "entries", "limitReached" })
    public EntriesBean(List<T> entries, boolean limitReached) {
        super();
        this.entries = entries;
        this.limitReached = limitReached;
    }
}
