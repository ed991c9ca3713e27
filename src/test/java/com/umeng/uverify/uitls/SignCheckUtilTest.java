/*
 * Tests the request-signing helpers. SignUtil.createSign builds an MD5 digest over the sorted,
 * encoded non-blank parameters plus the appkey, and SignCheckUtil.checkReqSign answers null for a
 * valid request or a JSON error with state and msg.
 */
package com.umeng.uverify.uitls;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class SignCheckUtilTest {

	static Map<String, Object> req(Object timestamp) {
		Map<String, Object> m = new HashMap<>(Map.of("b", "x y", "a", "1", "c", " "));
		m.put("timestamp", timestamp);
		return m;
	}

	/**
	 * Joins state and msg, for example "300" followed by the message, or returns null when the
	 * check passes. The request is copied so the checker cannot change the test's map.
	 */
	static String check(String appkey, Map<String, Object> req) {
		JSONObject err = JSONObject.parseObject(SignCheckUtil.checkReqSign(appkey, new HashMap<>(req)));
		return err == null ? null : err.getString("state") + err.getString("msg");
	}

	@Test
	public void signIsMd5OfSortedEncodedNonBlankParamsPlusAppkey() {
		Map<String, Object> m = req("1700000000");
		m.put("sign", "old");
		// md5("a=1&b=x%20y&timestamp=1700000000key1")
		assertEquals("c6753130160bd74fd23aa80ccd9e30cf", SignUtil.createSign("key1", m));
	}

	@Test
	public void checkReqSignRules() {
		Map<String, Object> req = req(SignUtil.getTimeStamp());
		req.put("sign", SignUtil.createSign("key1", new HashMap<>(req)));
		assertNull(check("key1", req));
		assertEquals("300验签错误", check("key2", req));
		req.put("a", "2");
		assertEquals("300验签错误", check("key1", req));
		// A Long value signs like text, and changing it to another number after signing still
		// fails the check.
		req.put("a", 5L);
		req.put("sign", SignUtil.createSign("key1", new HashMap<>(req)));
		req.put("a", 6L);
		assertEquals("300验签错误", check("key1", req));

		// A timestamp 7200 seconds old gets one 300 message. A 9-digit value, a non-numeric value
		// and null all get a different one.
		assertEquals("300时间戳过旧", check("key1", req(System.currentTimeMillis() / 1000 - 7200 + "")));
		for (String bad : new String[] {"170000000", "17000000xx", null})
			assertEquals("300时间戳格式异常", check("key1", req(bad)));
	}
}
