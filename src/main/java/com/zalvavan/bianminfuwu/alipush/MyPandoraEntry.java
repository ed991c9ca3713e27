/*
 * Extends the io.dcloud entry activity so that, when it is launched with a push notice in its
 * title, summary and extraMap extras, it keeps offering that notice to the web page until the page
 * answers. onCreate rebuilds the notice as JSON and registers a listener for "onRead".
 * callWebNotifyDetail_1 then posts the notice under "onShow", and callWebNotifyDetail_loop
 * re-posts it once a second. The static flag, set by the listener, stops the retries, and
 * closeNotifyDetail removes the listener and finishes the activity, either on an answer or when
 * the retry limit is reached.
 */
package com.zalvavan.bianminfuwu.alipush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zalvavan.bianminfuwu.listener.MyEvent;
import com.zalvavan.bianminfuwu.listener.MyEventManager;
import com.zalvavan.bianminfuwu.listener.MyListener;

import io.dcloud.PandoraEntry;

public class MyPandoraEntry extends PandoraEntry {

    /**
     * Shared by the listener and the delayed retries: false while an answer is awaited, true once
     * the web side has sent non-empty data.
     */
    public static boolean flag = false;

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        Log.i("bianminfuwuTag", "接收参数 title:" + title);
        Log.i("bianminfuwuTag", "接收参数 content:" + summary);
        Log.i("bianminfuwuTag", "接收参数 extraMap:" + extraMap);
        // Without all three extras this is an ordinary launch, so no notice is forwarded and no
        // listener is added.
        if (title != null && summary != null && extraMap != null) {
            JSONObject result = JSONObject.parseObject(extraMap);
            //2、解析数据
            String title_1 = result.getString("title");
            String content_1 = result.getString("content");
            String type_1 = result.getString("type");
            String url_1 = result.getString("url");
            String attr = result.getString("attr");
            // attr arrives as a JSON string inside extraMap and is parsed again, so the posted
            // object nests it as an object rather than as a quoted string.
            JSONObject attr_1 = JSONObject.parseObject(attr);
            JSONObject obj_1 = new JSONObject();
            obj_1.put("title", title_1);
            obj_1.put("content", content_1);
            obj_1.put("type", type_1);
            obj_1.put("url", url_1);
            obj_1.put("attr", attr_1);
            Log.i("bianminfuwuTag", "obj_1:" + obj_1.toJSONString());
            //保存当前Activity
            mActivity = this;
            //添加监听
            MyEventManager.getMyEventManager().addListener(myListener,"onRead");
            callWebNotifyDetail_1(obj_1.toJSONString());
        }
    }

    //监听器（接收web端的通知）
    MyListener myListener = new MyListener() {
        @Override
        public void onChange(MyEvent event) {
            Object data = event.getData();
            // Null or empty data is ignored, so only a real reply stops the retries and closes the
            // page.
            if(data!=null&&!data.equals("")){
                Log.i("bianminfuwuTag", "接收到参数"+data);
                flag = true;
                Log.i("bianminfuwuTag", "参数设置为"+flag);
                closeNotifyDetail();
            }
        }
    };

    //关闭页面
    public void closeNotifyDetail(){
        MyEventManager.getMyEventManager().removeListener(myListener);
        mActivity.finish();
    }


    //调用web端的回调函数
    public void callWebNotifyDetail_1(final String message) {
        Log.i("bianminfuwuTag", "调用web端回调信息_1:begin");
        // Reset before posting so that a reply left over from an earlier notice cannot cut this
        // round short.
        flag = false;
        MyEventManager.postMsg(message, "onShow");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first check runs one second after the first post; a reply by then skips the
                // retry loop entirely.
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
        // The loop starts at num 1, so up to 20 repeat posts follow the first one (about 21
        // seconds in all) before the page closes without an answer.
        if(num > 20){
            Log.i("bianminfuwuTag", "调用web端回调信息_"+num+":到达最大呼叫次数终止调用end");
            closeNotifyDetail();
            return;
        }
        Log.i("bianminfuwuTag", "当前参数状态为1"+flag);
        MyEventManager.postMsg(message, "onShow");
        Handler handler = new Handler();
        // MyRunnable's check reads the static flag when it runs, so an answer given meanwhile stops
        // the re-posts.
        handler.postDelayed(new MyRunnable(flag,message,num),1 * 1000);
        Log.i("bianminfuwuTag", "调用web端回调信息_"+num+":end");
    }

    /**
     * Carries the message and attempt number into the next delayed retry; its own flag copy is
     * only logged, while the decision reads MyPandoraEntry.flag.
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
            if(!MyPandoraEntry.flag){
                callWebNotifyDetail_loop(message,num+1);
            }
        }
    }
}
