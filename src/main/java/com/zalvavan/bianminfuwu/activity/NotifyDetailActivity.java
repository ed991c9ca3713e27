package com.zalvavan.bianminfuwu.activity;

import android.app.Activity;

//消息详情
public class NotifyDetailActivity extends Activity {
}
