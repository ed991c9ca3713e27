/*
 * Declares an empty activity that adds no behaviour of its own to Activity.
 */
package com.zalvavan.bianminfuwu.activity;

import android.app.Activity;

public class OppoNotifyDetailActivity extends Activity {
}
