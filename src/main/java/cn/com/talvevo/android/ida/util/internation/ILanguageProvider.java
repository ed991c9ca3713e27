/*
 * Contract for looking up a localized message string by its key name.
 */
package cn.com.talvevo.android.ida.util.internation;

public interface ILanguageProvider {

	String getMsg(String name);

}
