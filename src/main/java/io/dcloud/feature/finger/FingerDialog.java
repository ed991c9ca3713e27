/*
 * Wraps a view built by the caller in a themed Dialog. The title lookup runs on that view, not on
 * the dialog, so the view must already hold a dialog_title TextView when passed in.
 */
package io.dcloud.feature.finger;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

//指纹扫描弹窗: view 为 dialog_layout, msg 显示在 dialog_title
public class FingerDialog extends Dialog {

    public FingerDialog(Context context, View view, int themeResId, String msg) {
        super(context, themeResId);
        setContentView(view);
        TextView title = view.findViewById(R.id.dialog_title);
        title.setText(msg);
    }
}
