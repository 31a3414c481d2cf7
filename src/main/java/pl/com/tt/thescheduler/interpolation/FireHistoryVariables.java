/*
 * A read-only holder for a creation date, a due date and a fire count, built only through its
 * Lombok builder because the all-args constructor is private.
 */
package pl.com.tt.thescheduler.interpolation;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FireHistoryVariables {

    private final Date creationDate;
    private final Date dueDate;
    private final Integer fireCount;
}
