/*
 * Builds JSON response strings for REST replies, each holding a "state" code and a "msg" text,
 * with optional extra fields copied in afterwards. The state codes are public static strings
 * shared across the class. The success builders always use STATE_SUCCESS, while the error builders
 * take any code, and getErrMsg(msg) defaults to STATE_ERROR.
 */
package com.umeng.uverify.uitls;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 
 * rest请求返回工具类
 *
 */
public class RestUtil {
	/** 是否调用成功  */
	public static String STATE_SUCCESS = "200";
	//请求内容出错
	public static String STATE_ERROR = "300";
	//请求内容出错 给出提醒
	public static String STATE_ERROR_ALERT = "301";
	//session失效或未登陆
	public static String STATE_ERROR_RELOGIN = "302";
	//无访问权限
	public static String STATE_ERROR_NO_SESSION = "303";
	//微信身份校验
	public static String STATE_ERROR_NO_USER = "304";
	//用户信息未登记
	public static String STATE_ERROR_AUTH_NO_MSG = "305";
	//不是最新的apk版本
	public static String STATE_ERROR_APK_NEW = "400";
	//token不一致
	public static String STATE_ERROR_TOKEN_LOSE = "401";
	

	public static String getErrMsg(String state,String msg,Map<String,String> params) {
		JSONObject obj = new JSONObject();
		obj.put("state", state);
		obj.put("msg", msg);
		// Extra entries are put after state and msg, so a key named "state" or "msg" in params
		// replaces them; params must be non-null or entrySet throws NullPointerException.
		for(Map.Entry<String, String>map :params.entrySet()){
			obj.put(map.getKey(),map.getValue());
		}
		return obj.toJSONString();
	}
	public static String getErrMsg(String state,String msg) {
		JSONObject obj = new JSONObject();
		obj.put("state", state);
		obj.put("msg", msg);
		return obj.toJSONString();
	}
	public static String getErrMsg(String msg) {
		return getErrMsg(STATE_ERROR,msg);
	}
	public static String getSuccessMsg(String msg) {
		JSONObject obj = new JSONObject();
		obj.put("state", STATE_SUCCESS);
		obj.put("msg", msg);
		return obj.toJSONString();
	}
	public static String getSuccessMsg(String msg,Map<String,String> params) {
		JSONObject obj = new JSONObject();
		obj.put("state", STATE_SUCCESS);
		obj.put("msg", msg);
		for(Map.Entry<String, String>map :params.entrySet()){
			obj.put(map.getKey(),map.getValue());
		}
		return obj.toJSONString();
	}
	public static String getSuccessMsgByJsonObj(String msg,Map<String,JSONObject> params) {
		JSONObject obj = new JSONObject();
		obj.put("state", STATE_SUCCESS);
		obj.put("msg", msg);
		// Values here are JSONObjects, so they are nested as objects in the output rather than
		// written as quoted strings.
		for(Map.Entry<String, JSONObject>map :params.entrySet()){
			obj.put(map.getKey(),map.getValue());
		}
		return obj.toJSONString();
	}
}
