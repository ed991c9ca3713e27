package cn.com.talvevo.ida.exception;

/**
 * Error codes of the PKI library, carried by PKIException.
 */
public class PKI23ExceptionMessage {
	/** a private key could not be wrapped (bad key, bad or unusable symmetric mechanism) */
	public static final String PK23E8120 = "PK23E8120";
	/** a certificate, key or ASN.1 value could not be read or written */
	public static final String PK23E8121 = "PK23E8121";
	/** a PKCS#7 message could not be made (cipher, signature or key encryption failed) */
	public static final String PK23E8122 = "PK23E8122";
}
