/*
 * Receives the user's tap on an Alibaba push notification and routes the notice to the web app,
 * either directly or through a restart. A notice arrives either as intent extras in onCreate or as
 * a map in onSysNoticeOpened, and both paths turn it into one JSON object with a nested attr
 * object. If an io.dcloud activity sits at the base of the task, the object is posted under
 * "onShow" and posted again each second until the "onRead" listener gets a non-empty reply or 20
 * retries pass. Otherwise the app is relaunched with the notice as extras and this process is
 * killed.
 */
package com.zalvavan.bianminfuwu.alipush;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.zalvavan.bianminfuwu.BaseApplication;
import com.zalvavan.bianminfuwu.listener.MyEvent;
import com.zalvavan.bianminfuwu.listener.MyEventManager;
import com.zalvavan.bianminfuwu.listener.MyListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

//通知回调类
public class ThirdPushActivity extends AndroidPopupActivity {

    /**
     * Static, so every instance of this activity shares it: false while a reply is awaited, set
     * true by the listener when the web side answers.
     */
    public static boolean flag = false;

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("bianminfuwuTag", "=========================进入ThirdPushActivity");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        Log.i("bianminfuwuTag", "title:" + title);
        Log.i("bianminfuwuTag", "content:" + summary);
        Log.i("bianminfuwuTag", "extraMap:" + extraMap);
        // A launch without all three extras has nothing to forward, and the else branch closes it
        // at once.
        if (title != null && summary != null && extraMap != null) {
            JSONObject extra = JSONObject.parseObject(extraMap);
            //2、解析数据
            String title_1 = extra.getString("title");
            String content_1 = extra.getString("content");
            String type_1 = extra.getString("type");
            String url_1 = extra.getString("url");
            String attr = extra.getString("attr");
            // attr comes as a JSON string and is parsed so it is posted as a nested object, the
            // same shape onSysNoticeOpened builds.
            JSONObject attr_1 = JSONObject.parseObject(attr);
            JSONObject obj_1 = new JSONObject();
            obj_1.put("title", title_1);
            obj_1.put("content", content_1);
            obj_1.put("type", type_1);
            obj_1.put("url", url_1);
            obj_1.put("attr", attr_1);
            Log.i("bianminfuwuTag", "obj_1:" + obj_1.toJSONString());
            //保存当前的Activity
            mActivity = this;
            // This runs in the app's own process, so a process check always passes: as in
            // onSysNoticeOpened, an io.dcloud activity at the base of this task means the web
            // container is loaded.
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isAlive = manager.getRunningTasks(1).get(0).baseActivity.getClassName().indexOf("io.dcloud") != -1;
            if (isAlive) {
                Log.i("bianminfuwuTag", "bianminfuwu：active");
                MyEventManager.getMyEventManager().addListener(myListener,"onRead");
                callWebNotifyDetail_1(obj_1.toJSONString());
            } else {
                // The web container is not loaded, so the notice is carried into a fresh launch instead.
                Log.i("bianminfuwuTag", "bianminfuwu：dead");
                //启动app
                reStartApp(title,summary,extra.toJSONString());
            }
        } else {
            finish();
        }
    }

    private void callStartApp(String title,String summary,String extra) {
        Looper.prepare();
        Intent intent = new Intent(BaseApplication.getAppContext(), MyPandoraEntry.class);
        intent.putExtra("title", title);
        intent.putExtra("summary", summary);
        intent.putExtra("extraMap", extra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
        Looper.loop();
    }

    //重新启动程序
    private void reStartApp(String title,String summary,String extra) {
        // Reuses the package's launch intent and puts the notice under the same three extra names
        // that onCreate here and MyPandoraEntry read.
        Intent launchIntentForPackage = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // CLEAR_TOP removes any activities above an existing instance of the launch activity in
        // its task.
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntentForPackage.putExtra("title",title);
        launchIntentForPackage.putExtra("summary",summary);
        launchIntentForPackage.putExtra("extraMap",extra);
        // The launch must be requested before killProcess below, because that call ends this
        // process and nothing after it runs.
        startActivity(launchIntentForPackage);
        //将之前的进程给kill了
        Process.killProcess(Process.myPid());
    }


    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
        Log.d("bianminfuwuTag", "Receive ThirdPush notification, title: " + title + ", content: " + summary + ", extraMap: " + extraMap);
        JSONObject extra = new JSONObject();
        // All three values must be present; otherwise the activity closes without forwarding or
        // relaunching anything.
        if (title != null && summary != null && extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                if ("attr".equals(entry.getKey())) {
                    JSONObject attr = JSONObject.parseObject(entry.getValue());
                    extra.put(entry.getKey(), attr);
                } else {
                    extra.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            finish();
            return;
        }
        //2、解析数据
        String title_1 = extra.getString("title");
        String content_1 = extra.getString("content");
        String type_1 = extra.getString("type");
        String url_1 = extra.getString("url");
        JSONObject attr_1 = extra.getJSONObject("attr");
        Log.i("bianminfuwuTag", "title_1:" + title_1);
        Log.i("bianminfuwuTag", "content_1:" + content_1);
        Log.i("bianminfuwuTag", "type_1:" + type_1);
        Log.i("bianminfuwuTag", "url_1:" + url_1);
        //保存当前的Activity
        mActivity = this;

        //判断哪个activity在前台
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // This activity is on top of its task, so the activity at the base of the task decides
        // between a live hand-off and a restart.
        String className = manager.getRunningTasks(1).get(0).baseActivity.getClassName();
        Log.i("bianminfuwuTag","bianminfuwu:Activity:"+className);
        // A class from io.dcloud there, the web container's activity, means the web app is loaded.
        if (className != null && className.indexOf("io.dcloud") != -1) {
            Log.i("bianminfuwuTag","bianminfuwu:running");
            MyEventManager.getMyEventManager().addListener(myListener,"onRead");
            callWebNotifyDetail_1(extra.toJSONString());
        }else{
            //若app销毁
            Log.i("bianminfuwuTag","bianminfuwu:dead");
            //启动app
            reStartApp(title,summary,extra.toJSONString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("bianminfuwuTag", "=========================进入ThirdPushActivity:onResume");
    }

    //监听器（接收web端的通知）
    MyListener myListener = new MyListener() {
        @Override
        public void onChange(MyEvent event) {
            Object data = event.getData();
            // Null or empty data is ignored, so only a real reply stops the retries and closes
            // this activity.
            if(data!=null&&!data.equals("")){
                Log.i("bianminfuwuTag", "接收到参数"+data);
                flag = true;
                Log.i("bianminfuwuTag", "参数设置为"+flag);
                closeNotifyDetail();
            }
        }
    };

    //关闭页面
    public void closeNotifyDetail() {
        // Unregisters this instance's listener before finishing, so the event manager keeps no
        // reference to it.
        MyEventManager.getMyEventManager().removeListener(myListener);
        mActivity.finish();
    }

    /**
     * Goes through the processes ActivityManager reports and returns true on the first whose name
     * equals processName exactly, or false when none matches.
     */
    public static boolean isRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (Iterator<ActivityManager.RunningAppProcessInfo> iter = processes.iterator(); iter.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo info = iter.next();
            if (info.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }


    //调用web端的回调函数
    public void callWebNotifyDetail_1(final String message) {
        Log.i("bianminfuwuTag", "调用web端回调信息_1:begin");
        // Reset before each first post so that a reply to an earlier notice cannot stop this one.
        flag = false;
        MyEventManager.postMsg(message, "onShow");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked one second after the first post; if a reply has already arrived, the
                // retry loop never starts.
                if(!flag){
                    callWebNotifyDetail_loop(message,1);
                }else{
                    Log.i("bianminfuwuTag", "调用web端回调信息_已经收到消息");
                }
            }
        },1 * 1000);
        Log.i("bianminfuwuTag", "调用web端回调信息_1:end");
    }

    //调用web端的回调函数
    public void callWebNotifyDetail_loop(final String message,final int num) {
        Log.i("bianminfuwuTag", "调用web端回调信息_"+num+":begin");
        // The loop starts at num 1, so up to 20 repeat posts follow the first, about 21 seconds in
        // all, before the page closes without a reply.
        if(num > 20){
            Log.i("bianminfuwuTag", "调用web端回调信息_"+num+":到达最大呼叫次数终止调用end");
            closeNotifyDetail();
            return;
        }
        Log.i("bianminfuwuTag", "当前参数状态为1"+flag);
        MyEventManager.postMsg(message, "onShow");
        Handler handler = new Handler();
        // MyRunnable's run() tests the static flag when it runs, so an answer given meanwhile stops
        // the re-posts.
        handler.postDelayed(new MyRunnable(flag,message,num),1 * 1000);
        Log.i("bianminfuwuTag", "调用web端回调信息_"+num+":end");
    }

    /**
     * Holds the message and attempt number for the next delayed retry; its flag copy is only
     * logged, and the stop decision reads ThirdPushActivity.flag when the runnable runs.
     */
    private  class MyRunnable implements Runnable{

        private boolean flag;
        private String message;
        private int num;

        public MyRunnable(boolean flag,String message, int num){
            this.flag = flag;
            this.message = message;
            this.num = num;
        }

        @Override
        public void run() {
            Log.i("bianminfuwuTag", "当前参数状态为"+flag);
            if(!ThirdPushActivity.flag){
                callWebNotifyDetail_loop(message,num+1);
            }
        }
    }
}
