/*
 * Wraps a private key for transport by packing it into a PKCS#7 signed-and-enveloped structure,
 * built through PKCS7 with one P7Param. On the SM2 paths the key is converted to its scalar and
 * prefixed with 32 zero bytes, a session key is created when none is given, and padding is turned
 * off on sysKeyMech, which changes the caller's Mechanism. genWrapPriKey_gm returns encoded bytes,
 * genWrapPriKeyCntObj_gm returns the object, and genWrapPriKeyCnt_gm encodes that object.
 * genWrapPriKey also accepts non-SM2 keys as raw bytes, supports DESede and AES session keys,
 * carries no signer certificate and attaches encryption certificate info.
 */
package cn.com.talvevo.ida.util.pki.km;

import cn.com.talvevo.ida.exception.PKI23ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7CertInfo;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;

import java.math.BigInteger;

public class KMSM2EncKey {
	
	public static byte[] genWrapPriKey_gm(JKey signKey, Mechanism signMech, JKey sysKey, Mechanism sysKeyMech, Mechanism encMech, 
			X509Cert encCert, X509Cert signerCert, JKey wrapKey, Session sess) throws PKIException {
		
		BigInteger priv = null;
		try {
			// Any failure to extract the scalar from the key object is rethrown as a PKIException
			// with code PK23E8120.
			priv = Util.hardKey2SoftPrivKey(wrapKey);
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8120, e);
		}	
		// A null result from the byte conversion is reported with the same error code instead of
		// being passed on.
		byte[] pribyte = Util.byteconvert32(priv);
		if(pribyte==null)
		{
			throw new PKIException(PKI23ExceptionMessage.PK23E8120, "data convert error");
		}
		
		// 私钥前补32字节0
		byte[] priPara = new byte[pribyte.length + 32];
		
		for(int i=0;i<32;i++)
		{
			priPara[i] = 0x00;
		}
		
		// The key bytes start at offset 32, so a 32-byte scalar yields a 64-byte payload whose
		// first half is zero.
		System.arraycopy( pribyte, 0, priPara, 32, pribyte.length );

		// When no session key is given, one is generated in the base cipher named by sysKeyMech,
		// so "SM4_CBC" gives a fresh SM4 key. Any other mechanism name is rejected with PK23E8120.
		if(sysKey == null) {
			Mechanism sysMech = null; 
			
			String mechName = sysKeyMech.getMechanismType();
	        
			if (mechName.equals("SM4_ECB") || mechName.equals("SM4_CBC"))
				sysMech = new Mechanism("SM4");
			else if (mechName.equals("SCB2_ECB") || mechName.equals("SCB2_CBC"))
				sysMech = new Mechanism("SCB2");
			else
			{
				throw new PKIException(PKI23ExceptionMessage.PK23E8120, "invalid sys key mech");
			}
			
			sysKey = sess.generateKey(sysMech, 128);
		}
		
		// With padding off, the payload length must already suit the block cipher. A 32-byte
		// scalar gives a 64-byte payload, which is four 16-byte SM4 blocks.
		sysKeyMech.setPad(false);
		
		X509Cert signerCertList[] = {signerCert};
		X509Cert encCertList[] = {encCert};
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		// A single parameter set carries the signing key and mechanism, one signer certificate,
		// one encryption certificate, and the session key with its mechanisms.
		p7Param[0].SetSignEnvParam(signKey, signMech, signerCertList,
				null, null, null, sysKey, sysKeyMech, encMech, encCertList);
		
		PKCS7 p7 = new PKCS7(sess);
		p7.setIsSMP7(true);
		
		// genP7_SignEnv yields the encoded structure, whereas the other methods call
		// get_SignEnvObj to get the object form.
		return p7.genP7_SignEnv(priPara, p7Param);		
	}
	
	public static SignedAndEnvelopedData genWrapPriKey(JKey signKey, Mechanism signMech, JKey sysKey, Mechanism sysKeyMech,  Mechanism encMech, 
			X509Cert encCert, p7CertInfo p7certinfo, JKey wrapKey, Session sess) throws PKIException {
		PKCS7 p7 = new PKCS7(sess);
		byte[] pribyte = null;
		
		// Only keys typed "SM2_Private" get the scalar conversion, the zero prefix, the SM-format
		// PKCS#7 and the unpadded session mechanism. Other keys are enveloped from their getKey
		// bytes, and sysKeyMech is left unchanged.
		if("SM2_Private".equals(wrapKey.getKeyType())){		
			BigInteger priv = null;
			try {
				priv = Util.hardKey2SoftPrivKey(wrapKey);
			} catch (Exception e) {
				throw new PKIException(PKI23ExceptionMessage.PK23E8120, e);
			}	
		    byte[] pri = Util.byteconvert32(priv);
		    if(pri==null)
			{
				throw new PKIException(PKI23ExceptionMessage.PK23E8120, "data convert error");
			}
		
		    pribyte = new byte[pri.length + 32];		
			for(int i=0;i<32;i++)
			{
				pribyte[i] = 0x00;
			}		
			System.arraycopy( pri, 0, pribyte, 32, pri.length );
			
			p7.setIsSMP7(true);
			sysKeyMech.setPad(false);
		}else{
			pribyte = wrapKey.getKey();
		}
		
		if(sysKey == null) {
			Mechanism sysMech = null; 
			
			String mechName = sysKeyMech.getMechanismType();
	        
			if (mechName.equals("SM4_ECB") || mechName.equals("SM4_CBC"))
				sysMech = new Mechanism("SM4");
			else if (mechName.equals("SCB2_ECB") || mechName.equals("SCB2_CBC"))
				sysMech = new Mechanism("SCB2");
			else if (mechName.equals("DESede/ECB/PKCS7Padding") || mechName.equals("DESede/CBC/PKCS7Padding"))
				sysMech = new Mechanism("DESede");
			else if (mechName.equals("AES/ECB/PKCS7Padding") || mechName.equals("AES/CBC/PKCS7Padding"))
				sysMech = new Mechanism("AES");
			else
			{
				throw new PKIException(PKI23ExceptionMessage.PK23E8120, "invalid sys key mech");
			}
			
			// The size argument here is 16, while the SM2-only methods pass 128.
			sysKey = sess.generateKey(sysMech, 16);
		}
		
		// The signer list is empty, so no signer certificate is carried, although signKey and
		// signMech are still passed.
		X509Cert signerCertList[] = new X509Cert[0];
		X509Cert encCertList[] = {encCert};
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		p7Param[0].SetSignEnvParam(signKey, signMech, signerCertList,
				null, null, null, sysKey, sysKeyMech, encMech, encCertList);
		
		p7CertInfo p7certinfoList[] = {p7certinfo};
		// The single p7certinfo is attached as encryption certificate info alongside encCert.
		p7Param[0].setEncCertInfos(p7certinfoList);		
	
		return p7.get_SignEnvObj(pribyte, p7Param);
	}
	
	/**
	 * Takes the same steps as genWrapPriKey_gm but returns the SignedAndEnvelopedData object
	 * instead of encoded bytes.
	 */
	public static SignedAndEnvelopedData genWrapPriKeyCntObj_gm(JKey signKey, Mechanism signMech, JKey sysKey, Mechanism sysKeyMech,  Mechanism encMech, 
			X509Cert encCert, X509Cert signerCert, JKey wrapKey, Session sess) throws PKIException{

		BigInteger priv = null;
		try {
			priv = Util.hardKey2SoftPrivKey(wrapKey);
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8120, e);
		}	
		byte[] pribyte = Util.byteconvert32(priv);
		if(pribyte==null)
		{
			throw new PKIException(PKI23ExceptionMessage.PK23E8120, "data convert error");
		}
		
		byte[] priPara = new byte[pribyte.length + 32];
		
		for(int i=0;i<32;i++)
		{
			priPara[i] = 0x00;
		}
		
	    System.arraycopy( pribyte, 0, priPara, 32, pribyte.length );

		if(sysKey == null) {
			Mechanism sysMech = null; 
			
			String mechName = sysKeyMech.getMechanismType();
	        
			if (mechName.equals("SM4_ECB") || mechName.equals("SM4_CBC"))
				sysMech = new Mechanism("SM4");
			else if (mechName.equals("SCB2_ECB") || mechName.equals("SCB2_CBC"))
				sysMech = new Mechanism("SCB2");
			else
			{
				throw new PKIException(PKI23ExceptionMessage.PK23E8120, "invalid sys key mech");
			}
			
			sysKey = sess.generateKey(sysMech, 128);
		}
		
		sysKeyMech.setPad(false);
		
		X509Cert signerCertList[] = {signerCert};
		X509Cert encCertList[] = {encCert};
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		p7Param[0].SetSignEnvParam(signKey, signMech, signerCertList,
				null, null, null, sysKey, sysKeyMech, encMech, encCertList);
		
		PKCS7 p7 = new PKCS7(sess);
		p7.setIsSMP7(true);
		
		return p7.get_SignEnvObj(priPara, p7Param);
	}
	
	public static byte[] genWrapPriKeyCnt_gm(JKey signKey, Mechanism signMech, JKey sysKey, Mechanism sysKeyMech,  Mechanism encMech, 
			X509Cert encCert, X509Cert signerCert, JKey wrapKey, Session sess) throws PKIException{

		SignedAndEnvelopedData signedAndEnvelopedData = KMSM2EncKey.genWrapPriKeyCntObj_gm(signKey, signMech, sysKey, sysKeyMech, encMech, encCert, signerCert, wrapKey, sess);
		
		// Returns the DER encoding of the object built by genWrapPriKeyCntObj_gm, so it carries
		// the same content as that method's result.
		return Parser.writeDERObj2Bytes(signedAndEnvelopedData);		
	}
}
