// Stand-in for androidx.activity's FullyDrawnReporter (an obfuscated class).
package androidx.activity;

public class o_2 {
    private final Runnable report;

    private boolean reported;

    public o_2(Runnable report) {
        this.report = report;
    }

    // The posted report runnable: reports once, unless already reported.
    public static void a(o_2 reporter) {
        synchronized (reporter) {
            if (!reporter.reported) {
                reporter.report.run();
                reporter.reported = true;
            }
        }
    }
}
