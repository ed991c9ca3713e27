/*
 * Checks an incoming request's parameter map in two steps, timestamp freshness and then the
 * signature, returning a RestUtil JSON error string on the first failure or null when both pass.
 * checkReqSign fixes that order, and the signature step removes "sign" from the caller's map
 * through SignUtil.createSign.
 */
package com.umeng.uverify.uitls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

/**
 * rest请求签名验证工具类
 * 
 *
 */
public class SignCheckUtil {
	/**
	 * 请求时间戳判断是否过期
	 * @param timestamp 请求时间戳
	 * @return 异常信息,无异常为null
	 */
	private static String checkTimeStamp(String timestamp){
		if(StringUtil.isBlank(timestamp)||timestamp.length()!=10){
			return RestUtil.getErrMsg(RestUtil.STATE_ERROR, "时间戳格式异常");
		}
		try{
			Long reqtime = Long.valueOf(timestamp) * 1000;
			Date checkTime = new Date(reqtime);
			Date now = new Date();
			// Integer division by 3,600,000 ms truncates toward zero, so any difference under one
			// hour in either direction gives 0 and passes; e.g., a timestamp 59 minutes old yields
			// 0, while one 61 minutes old yields 1 and is rejected.
			Long subtime = (now.getTime()-checkTime.getTime())/(1000*60*60);
			if(subtime==0){
				return null;
			}else{
				return RestUtil.getErrMsg(RestUtil.STATE_ERROR, "时间戳过旧");
			}
		}catch(Exception ex){
			return RestUtil.getErrMsg(RestUtil.STATE_ERROR, "时间戳格式异常");
		}
	}
	/**
	 * 签名错误
	 * @param appkey appkey
	 * @param paramMap 请求Map
	 * @return 异常信息,无异常为null
	 */
	private static String checkSign(String appkey,Map<String,Object> paramMap){
		// createSign removes "sign" from the map, so read it first
		String reqsign =(String)paramMap.get("sign");
		String sign = SignUtil.createSign(appkey, paramMap);
		if(StringUtil.isBlank(sign) || reqsign == null
				|| !MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), reqsign.getBytes(StandardCharsets.UTF_8))){
			return RestUtil.getErrMsg(RestUtil.STATE_ERROR, "验签错误");
		}else{
			return null;
		}
	}
	
	
	//检查签名
	public static String checkReqSign(String appkey,Map<String,Object> paramMap){
		String errMsg = checkTimeStamp((String)paramMap.get("timestamp"));
		if(errMsg!=null){
			return errMsg;
		}
		errMsg = checkSign(appkey, paramMap);
		if(errMsg!=null){
			return errMsg;
		}
		return null;
	}
}
