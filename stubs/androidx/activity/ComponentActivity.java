// Stand-in for androidx.activity's ComponentActivity (androidx.activity is not on Maven Central).
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }
}
