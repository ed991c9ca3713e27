package cn.com.talvevo.ida.util.pki.cipher;

/**
 * A key and its type. Public keys ("SM2_Public", "RSA_Public") hold the X.509
 * SubjectPublicKeyInfo DER, private keys ("SM2_Private", "RSA_Private") the PKCS#8 DER, and
 * symmetric keys ("SM4", "AES", "DESede", "SCB2") the raw key bytes.
 */
public class JKey {
	private String keyType;
	private byte[] key;

	public JKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public byte[] getKey() {
		return this.key;
	}

	public String getKeyType() {
		return this.keyType;
	}
}
