/*
 * isEmpty is true only for null or a zero-length string; whitespace counts as text.
 */
package cn.com.talvevo.mctk.common.util;

public class CommonUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
