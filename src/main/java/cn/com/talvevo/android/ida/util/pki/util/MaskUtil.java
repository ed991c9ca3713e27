package cn.com.talvevo.android.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.encoders.Hex;

/**
 * Masks a value so that it is not stored in the clear.
 */
public class MaskUtil {
	private static final byte[] MASK = "jitmodel.devmask".getBytes();

	/**
	 * Each byte XORed with the repeating mask, as hex text. The same call on the decoded text
	 * answers the hex of the value.
	 */
	public static String hexMask(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ MASK[i % MASK.length]);
		}
		return Hex.encodeToString(out);
	}
}
