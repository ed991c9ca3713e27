package cn.com.talvevo.ida.util.pki.jce;

/**
 * Base of the JCE factories. isAndroid is true when android.os.Build is present (it is not
 * initialised here).
 */
public class JitJCEInterface {
	public static boolean isAndroid = false;

	static {
		try {
			Class.forName("android.os.Build", false, JitJCEInterface.class.getClassLoader());
			isAndroid = true;
		} catch (Throwable e) {
			isAndroid = false;
		}
	}
}
