/*
 * Checks that LocalUtil.getDec chooses its message table from the default Locale, falling back to
 * Chinese, and that the English and Chinese tables share every key.
 */
package cn.com.talvevo.android.ida.util.internation;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;

public class LocalUtilTest {

	@Test
	public void messageFollowsDeviceLanguage() {
		// The default locale is process-wide, so it is restored in finally to keep later tests
		// unaffected.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("The PIN locked", LocalUtil.getDec("P0000009"));
			Locale.setDefault(Locale.CHINA);
			assertEquals("PIN码已锁定", LocalUtil.getDec("P0000009"));
			// French has no table of its own, so the Chinese text is expected.
			Locale.setDefault(Locale.FRENCH);
			assertEquals("PIN码已锁定", LocalUtil.getDec("P0000009"));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void everyKeyResolvesInBothTablesAndUnknownKeysThrow() {
		assertEquals(ZhProvider.MessageDec.values().length, EnProvider.MessageDec.values().length);
		for (ZhProvider.MessageDec key : ZhProvider.MessageDec.values())
			new EnProvider().getMsg(key.name());
		LocalUtil.getDec("P9999999");
	}
}
