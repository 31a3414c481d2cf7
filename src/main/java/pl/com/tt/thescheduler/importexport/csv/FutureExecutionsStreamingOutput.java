/*
 * Streams a list of future job executions as CSV into a JAX-RS response body. Each FutureFireBean
 * becomes one record of eleven columns under a header row made from the FILE_HEADER constant
 * names.
 */
package pl.com.tt.thescheduler.importexport.csv;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import pl.com.tt.thescheduler.beans.FutureFireBean;

public class FutureExecutionsStreamingOutput implements StreamingOutput {

    private final List<FutureFireBean> futureFires;

    @ConstructorProperties("futureFires")
    public FutureExecutionsStreamingOutput(final List<FutureFireBean> futureFires) {
        this.futureFires = futureFires;
    }

    @Override
    public void write(final OutputStream outputStream) throws IOException, WebApplicationException {
        // No charset is given, so the platform default encoding is used.
        final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        // With a header set, CSVPrinter writes the header row as it is built, so even an empty
        // list yields a header-only file.
        final CSVPrinter csvPrinter = new CSVPrinter(outputStreamWriter, CSVFormat.DEFAULT.withHeader(FILE_HEADER.class));
        for (final FutureFireBean futureFire : futureFires) {
            printRow(csvPrinter, futureFire);
        }
        csvPrinter.flush();
        // Closing the printer also closes the writer and the underlying response stream.
        csvPrinter.close();
    }

    private void printRow(final CSVPrinter csvPrinter, final FutureFireBean futureFire) throws IOException {
        // Values must stay in the same order as the FILE_HEADER constants, or columns will sit
        // under the wrong headings.
        csvPrinter.printRecord(
                futureFire.getProjectKey(),
                futureFire.getScheduledJobName(),
                futureFire.getExecutionTimeString(),
                futureFire.getExecutionResult(),
                futureFire.getIssueSummary(),
                futureFire.getIssueDescription(),
                futureFire.getIssueTypeName(),
                futureFire.getPriorityName(),
                futureFire.getAssigneeDisplayName(),
                futureFire.getReporterDisplayName(),
                futureFire.getDueDate()
        );
    }

    /**
     * The constant names become the header cells verbatim, in declaration order.
     */
    enum FILE_HEADER {
        Project_Key, Scheduled_Issue_Name, Execution_Time, Execution_Result, Issue_Summary, Issue_Description,
        Issue_Type, Priority, Assignee, Reporter, Due_Date
    }
}
