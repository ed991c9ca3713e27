package cn.com.talvevo.android.ida.util.ini;

/**
 * Folders of the device ID files, set from the app's Context at SDK init.
 */
public class PKIConstant {
	private static String devidPath = null;
	private static String jitModelAppPath = null;
	private static String sdkexternalPath = null;

	/** folder of dev.properties read by DefDevPath and InternalDevPath */
	public static String getDevidPath() {
		return devidPath;
	}

	public static void setDevidPath(String path) {
		devidPath = path;
	}

	/** folder of dev.properties read by PkiDevPath */
	public static String getJitModelAppPath() {
		return jitModelAppPath;
	}

	public static void setJitModelAppPath(String path) {
		jitModelAppPath = path;
	}

	/** folder of the masked ID file jitmodel.md; none is written when empty */
	public static String getSdkexternalPath() {
		return sdkexternalPath;
	}

	public static void setSdkexternalPath(String path) {
		sdkexternalPath = path;
	}
}
