/*
 * Supplies Chinese text for message keys, using the same constant names as the English provider so
 * either can answer the same key.
 */
package cn.com.talvevo.android.ida.util.internation;

public class ZhProvider implements ILanguageProvider {

	public enum MessageDec {
		P0000000("PIN码已输入错误"),
		P0000001("次,一分钟不能认证"),
		P0000002("次,一小时不能认证"),
		P0000003("次,已锁定"),
		P0000004("PIN码输入不合法,已输入错误"),
		P0000005("次"),
		P0000006("PIN码错误，已错误"),
		P0000007("PIN码输入3次错误,一分钟不能认证"),
		P0000008("PIN码输入6次错误,一小时不能认证"),
		P0000009("PIN码已锁定"),
		P0000010("PIN码输入不合法"),
		P0000011("PIN码输入错误");

		private String DEC;

		MessageDec(String dec) {
			DEC = dec;
		}

		/**
		 * Lookup goes through valueOf, so an unknown key throws IllegalArgumentException instead
		 * of returning null.
		 */
		public static String getDec(String name) {
			return valueOf(name).DEC;
		}

	}

	public ZhProvider() {
	}

	@Override
	public String getMsg(String name) {
		return MessageDec.getDec(name);
	}

}
