/*
 * Stand-in for androidx AppCompat's AppCompatActivity: the real one is an .aar whose resources
 * Debian's aapt (API 29) cannot build, so this is a plain Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
