/*
 * Produces request signatures: parameters are sorted by key, entries with blank values dropped,
 * values URL-encoded and joined as key=value pairs with "&", the appkey appended, and the result
 * MD5-hashed to lowercase hex. createSign ties packageSign and md5 together, and SignCheckUtil
 * recomputes the same value to compare with the "sign" sent in the request.
 */
package com.umeng.uverify.uitls;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * rest请求签名工具类
 * <br/>
 * 请求参数必须有：
 * <br/>1、nonce        当前请求唯一值(UUID)
 * <br/>2、timestamp    当前请求时间戳
 * <br/>3、sign 签名值
 * 
 *
 */
public class SignUtil{
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * 获取当前UUID
	 * @return
	 */
	public static String getNonce(){
		return  UUID.randomUUID().toString();
	}
	/**
	 * 获取当前时间戳 以秒为单位
	 * @return
	 */
	public static String getTimeStamp(){
		return System.currentTimeMillis()/1000 + "";
	}
	
	/**
	 * 生成签名字符串
	 * @param appkey
	 * @param paramMap
	 * @return
	 */
	public static String createSign(String appkey,Map<String,Object> paramMap){
		// The map is changed in place: "sign" is dropped so the signature never covers itself, and
		// the caller's map no longer holds it afterwards.
		paramMap.remove("sign");
		String signClient = SignUtil.packageSign(paramMap, true);
		signClient+=appkey;
		return SignUtil.md5(signClient);
	}
	
	/**
	 * 签名参数排序
	 * @param params 参数
	 * @param encoding 编码
	 * @return 拼接后的字符串
	 */
	public static String packageSign(Map<String, Object> params, boolean encoding) {
		// 先将参数以其参数名的字典序升序进行排序
		Map<String, Object> sortedParams = new TreeMap<String, Object>(params);
		Set<Map.Entry<String, Object>> entrys = sortedParams.entrySet();

		StringBuilder signBuilder = new StringBuilder();
		boolean firstFlag = true;
		for (Map.Entry<String, Object> param : entrys) {
			//过滤值为 null
			String value = "";
			if(param.getValue() instanceof String){
				value = (String) param.getValue();
			}else if(param.getValue() instanceof JSONObject ){
				value = ((JSONObject)param.getValue()).toJSONString();
			}else if(param.getValue() instanceof JSONArray ){
				value = ((JSONArray)param.getValue()).toJSONString();
			}else if(param.getValue() instanceof Integer ){
				Integer itg = (Integer)param.getValue();
				if(itg!=null)
				value = itg.toString();
			}else if(param.getValue() instanceof Double ){
				Double ll = (Double)param.getValue();
				if(ll!=null)
				value = ll.toString();
			}else if(param.getValue() instanceof Boolean ){
				Boolean bb = (Boolean)param.getValue();
				if(bb!=null)
				value = bb.toString();
			}else if(param.getValue() != null ){
				value = param.getValue().toString();
			}
			// Entries whose value StringUtil.isBlank reports blank are skipped with their key, so
			// no "&" is added for them; e.g., with a:1 and b:"x y" the output is a=1&b=x%20y.
			if (StringUtil.isBlank(value)) {
				continue;
			}
			// firstFlag places "&" only between kept pairs, never before the first one.
			if (firstFlag) {
				firstFlag = false;
			} else {
				signBuilder.append("&");
			}
			signBuilder.append(param.getKey()).append("=");
			if (encoding) {
				try {
					value = urlEncode(value);
				} catch (UnsupportedEncodingException e) {
				}
			}
			signBuilder.append(value);
		}
		return signBuilder.toString();
	}
	
	public static String urlEncode(String str) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into "+", which is then swapped for "%20"; a literal "+" is
		// already "%2B" at that point, so only spaces change.
		return URLEncoder.encode(str, DEFAULT_CHARSET).replace("+", "%20");
	}
	
	/**
	 * @param content 需要验签内容
	 * @param charset 编码格式
	 * @return 内容的字节数组
	 */
	private static byte[] getContentBytes(String content, String charset) {
		if (charset == null || "".equals(charset)) {
			return content.getBytes();
		}
		try {
			return content.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:" + charset);
		}
	}
	/**
	 * @param content 需要签名的内容
	 * @return md5之后的字符串
	 */
	public static String md5(String content) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(content.getBytes());
			StringBuilder sb = new StringBuilder();
			// b & 0xff maps the signed byte to 0..255, and a single hex digit gets a leading zero
			// so every byte takes two characters; e.g., byte 0x0a gives "0a", and the 16-byte MD5
			// yields 32 characters.
			for (byte b : digest) {
				int v = b & 0xff;
				String hv = Integer.toHexString(v);
				if (hv.length() == 1) {
					hv = "0" + hv;
				}
				sb.append(hv);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An empty result makes the blank check in SignCheckUtil.checkSign reject the
			// signature.
			return "";
		}
	}
}
