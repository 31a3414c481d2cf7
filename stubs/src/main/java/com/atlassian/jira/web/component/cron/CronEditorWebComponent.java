/* Stand-in for the host's API: renders the cron editor's form fields, named "<prefix>.<field>"
 * as CronEditorBean reads them back. */
package com.atlassian.jira.web.component.cron;

public class CronEditorWebComponent {
    /**
     * These mode and weekday labels are fixed English text, unlike the host's editor, which shows
     * them in the user's language.
     */
    private static final String[][] MODES = {
            {CronEditorBean.DAILY_SPEC_MODE, "Daily"},
            {CronEditorBean.DAYS_OF_WEEK_SPEC_MODE, "Days per week"},
            {CronEditorBean.DAYS_OF_MONTH_SPEC_MODE, "Days per month"},
            {CronEditorBean.ADVANCED_MODE, "Advanced"}};
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public CronEditorWebComponent() {
    }

    public String getHtml(CronEditorBean bean, String paramPrefix) {
        String p = escape(paramPrefix) + ".";
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"cron-editor\" data-param-prefix=\"").append(escape(paramPrefix)).append("\">\n");
        html.append("<select name=\"").append(p).append(CronEditorBean.MODE).append("\">");
        for (String[] mode : MODES) {
            html.append("<option value=\"").append(mode[0]).append('"')
                    .append(mode[0].equals(bean.getMode()) ? " selected" : "")
                    .append('>').append(mode[1]).append("</option>");
        }
        html.append("</select>\n");
        appendNumberSelect(html, p + CronEditorBean.HOURS, 23, bean.getHours());
        appendNumberSelect(html, p + CronEditorBean.MINUTES, 59, bean.getMinutes());
        String days = "," + (bean.getSpecifiedDaysOfWeek() == null ? "" : bean.getSpecifiedDaysOfWeek()) + ",";
        for (int i = 0; i < WEEKDAYS.length; i++) {
            String value = String.valueOf(i + 1);
            html.append("<label><input type=\"checkbox\" name=\"").append(p).append(CronEditorBean.WEEKDAYS)
                    .append("\" value=\"").append(value).append('"')
                    .append(days.contains("," + value + ",") ? " checked" : "")
                    .append('>').append(WEEKDAYS[i]).append("</label>");
        }
        html.append('\n');
        appendText(html, p + CronEditorBean.MONTH_DAY, bean.getDayOfMonth());
        appendText(html, p + CronEditorBean.CRON_STRING, bean.getCronString());
        html.append("</div>\n");
        return html.toString();
    }

    private static void appendNumberSelect(StringBuilder html, String name, int max, int selected) {
        html.append("<select name=\"").append(name).append("\">");
        for (int i = 0; i <= max; i++) {
            html.append("<option value=\"").append(i).append('"').append(i == selected ? " selected" : "")
                    .append('>').append(String.format("%02d", i)).append("</option>");
        }
        html.append("</select>\n");
    }

    private static void appendText(StringBuilder html, String name, String value) {
        html.append("<input type=\"text\" name=\"").append(name).append("\" value=\"")
                .append(escape(value == null ? "" : value)).append("\">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
