/*
 * Looks up a KeyAgreement by algorithm and honours the named provider, except on Android, where
 * the inherited isAndroid flag switches to the default provider lookup.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyAgreement;

/**
 * <p>
 * Description: 密钥协商器，Android上不指定提供者
 * </p>
 */

public class JitKeyAgreement extends JitJCEInterface {

	public static KeyAgreement getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		if (isAndroid) {
			return KeyAgreement.getInstance(algorithm);
		}
		return KeyAgreement.getInstance(algorithm, provider);
	}
}
