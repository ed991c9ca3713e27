package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;

import cn.com.talvevo.ida.util.pki.cipher.JKey;

/**
 * Helpers of the software SM2 implementation.
 */
public class Util {

	/**
	 * The private value d of an SM2 private key held as PKCS#8 DER.
	 */
	public static BigInteger hardKey2SoftPrivKey(JKey key) throws Exception {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getKey());
		return ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
	}

	/**
	 * The unsigned big-endian value in exactly 32 bytes (zero-filled on the left); null when it
	 * does not fit.
	 */
	public static byte[] byteconvert32(BigInteger value) {
		byte[] b = value.toByteArray();
		int start = 0;
		while (start < b.length - 1 && b[start] == 0)
			start++;
		int len = b.length - start;
		if (len > 32)
			return null;
		byte[] out = new byte[32];
		System.arraycopy(b, start, out, 32 - len, len);
		return out;
	}
}
