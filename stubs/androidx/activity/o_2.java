// Stand-in for androidx.activity's FullyDrawnReporter (an obfuscated class).
package androidx.activity;

public class o_2 {
    private final Runnable report;

    public o_2(Runnable report) {
        this.report = report;
    }

    // The posted report runnable.
    public static void a(o_2 reporter) {
        reporter.report.run();
    }
}
