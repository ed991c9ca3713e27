package cn.com.talvevo.ida.util.pki.cipher;

/**
 * Names an algorithm: a key type to generate ("SM4", "AES", "DESede", "SCB2"), a symmetric cipher
 * ("SM4_ECB", "SM4_CBC", "SCB2_ECB", "SCB2_CBC", "AES/ECB/PKCS7Padding", "AES/CBC/PKCS7Padding",
 * "DESede/ECB/PKCS7Padding", "DESede/CBC/PKCS7Padding"), a signature ("SM3WithSM2",
 * "SHA1WithRSA", "SHA256WithRSA") or a key encryption ("SM2", "RSA/ECB/PKCS1Padding"). A cipher
 * pads with PKCS#7 padding unless setPad(false).
 */
public class Mechanism {
	private String mechanismType;
	private boolean pad = true;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public String getMechanismType() {
		return this.mechanismType;
	}

	public void setPad(boolean pad) {
		this.pad = pad;
	}

	public boolean isPad() {
		return this.pad;
	}
}
