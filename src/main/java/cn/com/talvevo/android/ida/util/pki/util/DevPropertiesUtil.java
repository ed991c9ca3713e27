package cn.com.talvevo.android.ida.util.pki.util;

/**
 * The device ID properties file.
 */
public class DevPropertiesUtil {
	/** key of the device ID in dev.properties */
	public static final String KEY = "devID";
}
