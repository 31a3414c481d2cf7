/*
 * Serializable payload stored under JOB_PARAMETERS_KEY in each Jira job's parameters, tying a
 * firing to one scheduled job and trigger; Lombok's builder rejects null ids.
 */
package pl.com.tt.thescheduler.service.jobrunners;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Parameters for scheduled job runner
 */
@Builder
@Getter
public class JobParameters implements Serializable {
    public static String JOB_PARAMETERS_KEY = "JobParameters";
    @NonNull private Integer scheduledJobId;
    @NonNull private Integer triggerId;
    private Timestamp startDate;
    private Timestamp endDate;
}
