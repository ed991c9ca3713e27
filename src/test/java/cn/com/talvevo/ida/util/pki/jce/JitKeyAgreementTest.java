/*
 * Under Robolectric JitJCEInterface reports Android. There JitKeyAgreement is expected to ignore
 * an unknown provider name, and both ECDH parties must derive the same secret.
 */
package cn.com.talvevo.ida.util.pki.jce;

import static org.junit.Assert.*;

import java.security.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JitKeyAgreementTest {

	@Test
	public void onAndroidTheProviderIsIgnoredAndBothSidesAgree() throws Exception {
		assertTrue(JitJCEInterface.isAndroid);
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
		// A plain JCA lookup would throw NoSuchProviderException for this name.
		var ka = JitKeyAgreement.getInstance("ECDH", "NoSuchProvider");
		var kb = JitKeyAgreement.getInstance("ECDH", "NoSuchProvider");
		ka.init(a.getPrivate());
		ka.doPhase(b.getPublic(), true);
		kb.init(b.getPrivate());
		kb.doPhase(a.getPublic(), true);
		assertArrayEquals(ka.generateSecret(), kb.generateSecret());
	}
}
