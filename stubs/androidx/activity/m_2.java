// Stand-in for androidx.activity's report-fully-drawn executor (an obfuscated class).
package androidx.activity;

public class m_2 {
    /** The pending runnable; run at most once. */
    public Runnable b;
}
