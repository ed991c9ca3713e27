/*
 * Covers TimeFormatUtils parsing and formatting of server dates, and the rule that ToastUtils
 * shows nothing until init is called.
 */
package com.dranemex.tycert;

import static com.dranemex.tycert.TimeFormatUtils.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TyCertUtilsTest {

	@Test
	public void serverDatesParseAndFormat() {
		// The round trip holds only while parsing and formatting use the same time zone, so the
		// same wall-clock fields come back in all three formats.
		long t = getLongFormCertData("20240102030405", "yyyyMMddHHmmss");
		assertEquals("2024-01-02 03:04:05 2024.01.02 01-02 03:04", getTime(t) + " " + getTimeYMD(t) + " " + getTimeMDHM(t));
		// Text that does not match the pattern yields 0 rather than an exception.
		assertEquals(0, getLongFormCertData("2024-01-02", "yyyyMMddHHmmss"));
	}

	@Test
	public void toastsShowOnlyAfterInit() {
		// Destroys first, so the checks below start from a fresh, uninitialised instance.
		// Destroying again at the end leaves none behind.
		ToastUtils.getInstance().destory();
		ToastUtils toasts = ToastUtils.getInstance();
		toasts.showToast("before init");
		assertNull(ShadowToast.getTextOfLatestToast());
		toasts.init(RuntimeEnvironment.getApplication());
		toasts.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		toasts.destory();
	}
}
