/*
 * The latest result is shared across threads through a volatile static, while service belongs to
 * each instance.
 */
package report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/** Holds the report RPC service and the last result a ReportTask received. */
public class DataReporter {
    public static volatile DataReportResult lastResult;
    /** A DataReportService. */
    public Object service;
}
