/*
 * Supplies English text for message keys: getMsg passes the key to the nested enum, which resolves
 * it with valueOf and returns the string stored with that constant.
 */
package cn.com.talvevo.android.ida.util.internation;

public class EnProvider implements ILanguageProvider {

	public enum MessageDec {


		P0000000("Incorrect input of the Pin code"),
		P0000001("for times, no authentication can be performed within one minute"),
		P0000002("for times, no authentication can be performed within one hour"),
		P0000003("for times, locked already！"), P0000004("Illegal input of the PIN code, incorrect input"), P0000005(
				"for times"), P0000006("Pin code error, incorrect"), P0000007(
				"No authentication can be performed within one minute if the PIN code is incorrect for more than 3 times"), P0000008(
				"No authentication can be performed within one hour if the PIN code is incorrect for more then 6 times"), P0000009(
				"The PIN locked"), P0000010("Illegal input of the PIN code"), P0000011(
				"Incorrect input of the PIN code"), ;

		private String DEC;

		MessageDec(String dec) {
			DEC = dec;
		}

		/**
		 * valueOf needs the exact constant name, so "P0000009" yields "The PIN locked"; an unknown
		 * name throws IllegalArgumentException and a null name throws NullPointerException.
		 */
		public static String getDec(String name) {
			return valueOf(name).DEC;
		}
	}

	public EnProvider() {
	}

	@Override
	public String getMsg(String name) {
		return MessageDec.getDec(name);
	}

}
