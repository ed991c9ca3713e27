/*
 * Picks a language provider from the default locale's language code and keeps one provider per
 * code in a static map that is created on first use. It then returns that provider's message for
 * the key.
 */
package cn.com.talvevo.android.ida.util.internation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalUtil {
	public static String LANG_EN = "en" ;
	public static String LANG_FR = "fr";
	public static String LANG_ZH = "zh" ;

	public static Map<String,ILanguageProvider> i18nMap ;

	public static String getDec(String name) {
		if(i18nMap == null){
			i18nMap = new HashMap<String,ILanguageProvider>() ;
		}
		String lang = getLocalLanguage() ;
		if(!i18nMap.containsKey(lang)){
			i18nMap.put(lang, get(lang)) ;
		}
		return i18nMap.get(lang).getMsg(name);
	}

	public static String getLocalLanguage(){
		return Locale.getDefault().getLanguage() ;
	}


	/**
	 * Matching uses contains, so any code holding "en" gets the English provider; every other
	 * code, including "fr", gets the Chinese one.
	 */
	public static ILanguageProvider get(String lang) {
		if(lang.contains(LANG_ZH)){
			return new ZhProvider();
		}else if(lang.contains(LANG_EN)){
			return new EnProvider();
		}else if(lang.contains(LANG_FR)){
			return new ZhProvider() ;
		}else {
			return new ZhProvider();
		}
	}

}
