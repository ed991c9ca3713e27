package cn.com.talvevo.ida.util.pki.cipher.param;

import java.math.BigInteger;

/**
 * A recipient named by issuer DN text and certificate serial number (IssuerAndSerialNumber).
 */
public class p7CertInfo {
	private String issuer;
	private BigInteger serialNumber;

	public p7CertInfo(String issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public String getIssuer() {
		return this.issuer;
	}

	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}
}
