/*
 * Runs one data-report call on the reporter's service and publishes the outcome in the static
 * DataReporter.lastResult, replacing any earlier result.
 */
package dispatch;

import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import report.DataReporter;

/** Sends a report (kind 2) and always leaves a result in DataReporter.lastResult. */
public class ReportTask implements Runnable {
    public final DataReporter reporter;
    public final DataReportRequest request;

    /**
     * kind and flag are accepted but not kept.
     */
    public ReportTask(DataReporter reporter, DataReportRequest request, int kind, boolean flag) {
        this.reporter = reporter;
        this.request = request;
    }

    @Override
    public void run() {
        DataReportResult result;
        try {
            // The service is held as an Object and cast here; a wrong type, like any other throw,
            // becomes a failure result through the catch.
            result = ((DataReportService) reporter.service).reportData(request);
            if (result == null) {
                result = failure("no result");
            }
        } catch (Throwable th) {
            // Catching Throwable turns even Errors into a failure result, whose code ends with the
            // throwable's string form.
            result = failure(String.valueOf(th));
        }
        DataReporter.lastResult = result;
    }

    private static DataReportResult failure(String error) {
        DataReportResult result = new DataReportResult();
        result.success = false;
        // The resultCode is the fixed prefix followed by the reason, for example the prefix then
        // "no result" when the service returns null.
        result.resultCode = "static data rpc upload error, " + error;
        return result;
    }
}
