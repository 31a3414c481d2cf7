/* Host stand-in: the cron expression validator, through quartz's CronExpression. */
package host.platform;

import com.atlassian.scheduler.cron.CronExpressionValidator;
import org.quartz.CronExpression;

public class HostCronExpressionValidator implements CronExpressionValidator {
    @Override
    public boolean isValid(String cronExpression) {
        return cronExpression != null && CronExpression.isValidExpression(cronExpression);
    }
}
