package cn.com.talvevo.ida.util.pki.encoders;

/**
 * Hex text over BouncyCastle's encoder. encodeToString answers lower case; decode takes either.
 */
public class Hex {

	public static String encodeToString(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
