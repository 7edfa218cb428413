package it.solvenor.madcommercemobile;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Shared constants and typefaces. The typefaces are loaded from the assets the first time the
 * class is used, which happens in screens and adapters, after McmApplication.onCreate has set the
 * application context.
 */
public class CommonUtilities {
	/**
	 * Language code sent to the server as language= and used in the web page addresses.
	 */
	public static final String DEFAULT_LANGUAGE = "en";
	
	private static final String FONT_NORMAL = "Novecentowide-Normal.otf";
	private static final String FONT_DEMIBOLD = "Novecentowide-DemiBold.otf";
	
	public static Typeface noveFont;
	public static Typeface noveFontBold;
	public static Typeface noveFontMedium;
	public static Typeface enriquetaBold;
	public static Typeface hbFont;
	
	static {
		Typeface normal = loadFont(FONT_NORMAL);
		Typeface demiBold = loadFont(FONT_DEMIBOLD);
		noveFont = normal;
		hbFont = normal;
		noveFontBold = demiBold;
		noveFontMedium = demiBold;
		enriquetaBold = demiBold;
	}
	
	/**
	 * Falls back to the default typeface when there is no context yet or the asset cannot be
	 * read (createFromAsset throws a RuntimeException then).
	 */
	private static Typeface loadFont(String assetName) {
		Context ctx = McmApplication.getAppContext();
		if (ctx == null) return Typeface.DEFAULT;
		try {
			return Typeface.createFromAsset(ctx.getAssets(), assetName);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return Typeface.DEFAULT;
		}
	}
}
