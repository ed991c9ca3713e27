/*
 * Keeps one lazily created singleton holding a single Toast, which init must create before
 * showToast does anything; each show reuses that Toast with new text.
 */
package com.dranemex.tycert;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private Toast mToast;
    private static ToastUtils mToastUtils;

    public static synchronized ToastUtils getInstance() {
        if (mToastUtils == null) {
            mToastUtils = new ToastUtils();
        }
        return mToastUtils;
    }

    public void init(Context context) {
        mToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    public void showToast(int resource) {
        if (mToast != null) {
            mToast.setText(resource);
            mToast.show();
        }
    }

    public void showToast(String toast) {
        if (mToast != null) {
            mToast.setText(toast);
            mToast.show();
        }
    }

    public void destory() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        // Clearing the singleton means the next getInstance returns a new object with no Toast
        // until init runs again.
        mToastUtils = null;
    }
}
