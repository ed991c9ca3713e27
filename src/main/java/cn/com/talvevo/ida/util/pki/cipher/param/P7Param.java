package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

/**
 * Parameters of one PKCS#7 signed-and-enveloped message.
 */
public class P7Param {
	private JKey signKey;
	private Mechanism signMech;
	private X509Cert[] signerCerts;
	private JKey sysKey;
	private Mechanism sysKeyMech;
	private X509Cert[] encCerts;
	private p7CertInfo[] encCertInfos;

	/**
	 * @param signKey     signer's private key; no signer info without it or without a signer cert
	 * @param signMech    signature mechanism
	 * @param signerCerts signer's certificate first; all go into the certificates
	 * @param certs       not read (callers pass null)
	 * @param crls        not read (callers pass null)
	 * @param iv          not read (callers pass null): a CBC cipher gets a random IV
	 * @param sysKey      content-encryption key
	 * @param sysKeyMech  content-encryption mechanism
	 * @param encMech     key-encryption mechanism; not read: the recipient's key type picks SM2
	 *                    or RSA PKCS#1
	 * @param encCerts    recipients' certificates
	 */
	public void SetSignEnvParam(JKey signKey, Mechanism signMech, X509Cert[] signerCerts, X509Cert[] certs,
			byte[][] crls, byte[] iv, JKey sysKey, Mechanism sysKeyMech, Mechanism encMech, X509Cert[] encCerts) {
		this.signKey = signKey;
		this.signMech = signMech;
		this.signerCerts = signerCerts;
		this.sysKey = sysKey;
		this.sysKeyMech = sysKeyMech;
		this.encCerts = encCerts;
	}

	/**
	 * Names the recipients in the recipient infos, one per recipient certificate, in place of the
	 * certificates' own issuer and serial.
	 */
	public void setEncCertInfos(p7CertInfo[] encCertInfos) {
		this.encCertInfos = encCertInfos;
	}

	public JKey getSignKey() {
		return this.signKey;
	}

	public Mechanism getSignMech() {
		return this.signMech;
	}

	public X509Cert[] getSignerCerts() {
		return this.signerCerts;
	}

	public JKey getSysKey() {
		return this.sysKey;
	}

	public Mechanism getSysKeyMech() {
		return this.sysKeyMech;
	}

	public X509Cert[] getEncCerts() {
		return this.encCerts;
	}

	public p7CertInfo[] getEncCertInfos() {
		return this.encCertInfos;
	}
}
