package com.umeng.uverify.uitls;

/**
 * 字符串工具类
 */
public class StringUtil {
	/**
	 * null, "" or only white space
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
