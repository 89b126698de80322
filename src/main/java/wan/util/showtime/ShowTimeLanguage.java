/*
 * Applies the language setting by changing the default locale and updating the app resources'
 * configuration. Index 0 uses the system's locale; any other index picks from the locales table,
 * so the index must be within 0 to 4.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language setting: 0 keeps the system locale, then English, Korean, Japanese and Chinese.
 */
public class ShowTimeLanguage {
	static final Locale[] locales = { null, Locale.ENGLISH, Locale.KOREAN, Locale.JAPANESE, Locale.CHINESE };

	public static void setLanguage(Context context, int index) {
		Locale locale = (index == 0) ? Resources.getSystem().getConfiguration().locale : locales[index];
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
