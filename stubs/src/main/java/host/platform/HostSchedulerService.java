/* Host stand-in: the scheduler. Keeps job runners and jobs in memory and runs each job at its times. */
package host.platform;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import host.users.Auth;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HostSchedulerService implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(HostSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public HostSchedulerService() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "host-scheduler-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        log.info("Registered job runner '{}'", jobRunnerKey);
    }

    /** The jobs stay scheduled; their runs are skipped until a runner is registered again. */
    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** Replaces any job with the same id. The parameters are kept serialized, as the host persists them. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        byte[] parameters = serialize(jobConfig.getParameters());
        Date first = firstRunTime(jobConfig.getSchedule());
        // The run mode never changes how or where a job runs here: each job, RUN_LOCALLY or
        // RUN_ONCE_PER_CLUSTER alike, runs on this process's own thread pool.
        Job job = new Job(jobId, jobConfig, parameters);
        Job previous = jobs.put(jobId, job);
        if (previous != null) {
            previous.cancel();
        }
        job.planRun(first);
        log.info("Scheduled job {} ({}), first run {}", jobId, jobConfig.getSchedule(), first);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
        }
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey)) {
                result.add(job.details());
            }
        }
        result.sort(Comparator.comparing(JobDetails::getJobId));
        return result;
    }

    /** The job's details, or null when no job has this id. */
    public HostJobDetails getJobDetails(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : job.details();
    }

    /** Runs the job now on the caller's thread, as at its planned time, and plans its next run (for tests); false when no job has this id. */
    public boolean runNow(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return false;
        }
        if (job.future != null) {
            job.future.cancel(false);
        }
        job.run(new Date());
        return true;
    }

    /** The first time the schedule fires from now, or null when it never does. */
    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        return firstRunTime(schedule);
    }

    /** Stops the worker threads; jobs do not run any more. */
    public void shutdown() {
        executor.shutdownNow();
        // After this the jobs are gone, cluster-wide ones included, whereas the host keeps
        // RUN_ONCE_PER_CLUSTER jobs in its database across restarts.
        jobs.clear();
    }

    private static Date firstRunTime(Schedule schedule) throws SchedulerServiceException {
        switch (schedule.getType()) {
            case CRON_EXPRESSION:
                return cron(schedule).getNextValidTimeAfter(new Date());
            case INTERVAL:
            case RUN_ONCE:
            default:
                Date first = schedule.getFirstRunTime();
                return first == null ? new Date() : first;
        }
    }

    /** The run after the one planned for {@code planned} (which has just run), or null when none. */
    private static Date nextRunTime(Schedule schedule, Date planned) throws SchedulerServiceException {
        long now = System.currentTimeMillis();
        switch (schedule.getType()) {
            case CRON_EXPRESSION:
                return cron(schedule).getNextValidTimeAfter(new Date(Math.max(now, planned.getTime())));
            case INTERVAL:
                if (schedule.getIntervalInMillis() == 0) {
                    return null;
                }
                return new Date(Math.max(now, planned.getTime() + schedule.getIntervalInMillis()));
            case RUN_ONCE:
            default:
                return null;
        }
    }

    private static CronExpression cron(Schedule schedule) throws SchedulerServiceException {
        try {
            CronExpression expression = new CronExpression(schedule.getCronExpression());
            expression.setTimeZone(schedule.getTimeZone() == null ? TimeZone.getDefault() : schedule.getTimeZone());
            return expression;
        } catch (ParseException e) {
            throw new SchedulerServiceException("Invalid cron expression: " + schedule.getCronExpression(), e);
        }
    }

    private static byte[] serialize(Map<String, Serializable> parameters) throws SchedulerServiceException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<>(parameters));
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new SchedulerServiceException("Cannot serialize the job parameters", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Serializable> deserialize(byte[] parameters) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(parameters))) {
            return (Map<String, Serializable>) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot deserialize the job parameters", e);
        }
    }

    /** One scheduled job; a job replaced or unscheduled is cancelled and never plans again. */
    private final class Job {
        private final JobId id;
        private final JobConfig config;
        private final byte[] parameters;
        private volatile Date nextRun;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        Job(JobId id, JobConfig config, byte[] parameters) {
            this.id = id;
            this.config = config;
            this.parameters = parameters;
        }

        synchronized void planRun(Date when) {
            nextRun = when;
            if (cancelled || when == null || executor.isShutdown()) {
                return;
            }
            long delay = Math.max(0L, when.getTime() - System.currentTimeMillis());
            future = executor.schedule(() -> run(when), delay, TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            cancelled = true;
            nextRun = null;
            if (future != null) {
                future.cancel(false);
            }
        }

        HostJobDetails details() {
            return new HostJobDetails(id, config, Collections.unmodifiableMap(deserialize(parameters)), nextRun, runners.containsKey(config.getJobRunnerKey()));
        }

        private void run(Date planned) {
            if (cancelled) {
                return;
            }
            JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                log.warn("No job runner registered under '{}'; job '{}' skipped", config.getJobRunnerKey(), id);
            } else {
                Auth.setCurrentUser(null);
                try {
                    JobConfig runConfig = config.withParameters(deserialize(parameters));
                    JobRunnerResponse response = runner.runJob(new HostJobRunnerRequest(id, runConfig, new Date()));
                    log.debug("Job '{}' ran: {}", id, response);
                } catch (Throwable e) {
                    log.error("Job '{}' failed", id, e);
                } finally {
                    Auth.setCurrentUser(null);
                }
            }
            // The runner may have unscheduled or replaced this job while it ran.
            if (jobs.get(id) != this || cancelled) {
                return;
            }
            Date next;
            try {
                next = nextRunTime(config.getSchedule(), planned);
            } catch (SchedulerServiceException e) {
                next = null;
            }
            if (next == null) {
                jobs.remove(id, this);
                nextRun = null;
            } else {
                planRun(next);
            }
        }
    }

    /** What a job runner is handed for one run. */
    public static final class HostJobRunnerRequest implements JobRunnerRequest {
        private final JobId jobId;
        private final JobConfig jobConfig;
        private final Date startTime;

        HostJobRunnerRequest(JobId jobId, JobConfig jobConfig, Date startTime) {
            this.jobId = jobId;
            this.jobConfig = jobConfig;
            this.startTime = startTime;
        }

        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobConfig getJobConfig() {
            return jobConfig;
        }

        public Date getStartTime() {
            return new Date(startTime.getTime());
        }

        public RunMode getRunMode() {
            return jobConfig.getRunMode();
        }
    }

    /** A snapshot of one scheduled job. */
    public static final class HostJobDetails implements JobDetails {
        private final JobId jobId;
        private final JobConfig config;
        private final Map<String, Serializable> parameters;
        private final Date nextRunTime;
        private final boolean runnable;

        HostJobDetails(JobId jobId, JobConfig config, Map<String, Serializable> parameters, Date nextRunTime, boolean runnable) {
            this.jobId = jobId;
            this.config = config;
            this.parameters = parameters;
            this.nextRunTime = nextRunTime;
            this.runnable = runnable;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public Map<String, Serializable> getParameters() {
            return parameters;
        }

        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        public Schedule getSchedule() {
            return config.getSchedule();
        }

        public RunMode getRunMode() {
            return config.getRunMode();
        }

        /** Null when the job will not run again. */
        public Date getNextRunTime() {
            return nextRunTime == null ? null : new Date(nextRunTime.getTime());
        }

        /** Whether a runner is registered for the job. */
        public boolean isRunnable() {
            return runnable;
        }

        @Override
        public String toString() {
            return "JobDetails[" + jobId + ", " + config.getSchedule() + ", next " + nextRunTime + "]";
        }
    }
}
