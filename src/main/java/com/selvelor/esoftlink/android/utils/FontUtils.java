package com.selvelor.esoftlink.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.selvelor.esoftlink.android.R;

/**
 * Simple font utils that stores all the fonts.
 */
public class FontUtils {

    // Instance
    private static FontUtils instance = new FontUtils();

    // Reference on the typefaces
    private Typeface gothamRoundedBook              = null;
    private Typeface gothamRoundedBold              = null;
    private Typeface gothamRoundedMedium            = null;
    private Typeface gothamRoundedLight             = null;
    private Typeface MuseoSansRoundedThreeHundred   = null;
    private Typeface MuseoSansRoundedFiveHundred    = null;
    private Typeface MuseoSansRoundedSevenHundred   = null;
    private Typeface MuseoSansRoundedNineHundred    = null;
    private Typeface MuseoSansRoundedThousand       = null;


    /**
     * Default instance constructor.
     */
    private FontUtils() {

    }

    /**
     * Return FontUtils instance.
     * @return The instance of FontUtils.
     */
    public static FontUtils getInstance() {
        return instance;
    }

    /**
     * Set the context for the Font utils.
     * @param context Context to set.
     */
    public void setContext(final Context context) {
        gothamRoundedBook          = loadFont(context, R.font.font_title_regular, Typeface.DEFAULT);
        gothamRoundedBold          = loadFont(context, R.font.font_title_bold, Typeface.DEFAULT_BOLD);
        gothamRoundedLight         = loadFont(context, R.font.font_title_light, Typeface.DEFAULT);
        gothamRoundedMedium        = loadFont(context, R.font.font_title_regular_medium, Typeface.DEFAULT);
        MuseoSansRoundedThreeHundred   = loadFont(context, R.font.font_regular, Typeface.DEFAULT);
        MuseoSansRoundedFiveHundred    = loadFont(context, R.font.font_title_regular_medium, Typeface.DEFAULT);
        MuseoSansRoundedSevenHundred   = loadFont(context, R.font.font_regular_large, Typeface.DEFAULT_BOLD);
        MuseoSansRoundedNineHundred    = loadFont(context, R.font.font_bold, Typeface.DEFAULT_BOLD);
        MuseoSansRoundedThousand       = loadFont(context, R.font.font_extra_bold, Typeface.DEFAULT_BOLD);
    }

    /**
     * Returns the fallback when the context is null or loading throws; a null result from getFont
     * is passed on as is.
     */
    private static Typeface loadFont(Context context, int resId, Typeface fallback) {
        if (context == null) {
            return fallback;
        }
        try {
            Typeface typeface = ResourcesCompat.getFont(context, resId);
            return typeface;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Return the Book Typeface for the Gothan Round Font.
     * @return The Typeface for the gothan round book font.
     */
    public Typeface getGothamRoundedBook() {
        return gothamRoundedBook;
    }

    /**
     * Return the Bold Typeface for the Gothan Round Font.
     * @return The Typeface for the gothan round Bold font.
     */
    public Typeface getGothamRoundedBold() {
        return gothamRoundedBold;
    }

    /**
     * Return the Light Typeface for the Gothan Round Font.
     * @return The Typeface for the gothan round light font.
     */
    public Typeface getGothamRoundedLight() {
        return gothamRoundedLight;
    }

    /**
     * Return the Medium Typeface for the Gothan Round Font.
     * @return The Typeface for the gothan round medium font.
     */
    public Typeface getGothamRoundedMedium() {
        return gothamRoundedMedium;
    }

    public Typeface getMuseoSansRoundedThreeHundred() {
        return MuseoSansRoundedThreeHundred;
    }

    public Typeface getMuseoSansRoundedFiveHundred() {
        return MuseoSansRoundedFiveHundred;
    }

    public Typeface getMuseoSansRoundedSevenHundred() {
        return MuseoSansRoundedSevenHundred;
    }

    public Typeface getMuseoSansRoundedNineHundred() {
        return MuseoSansRoundedNineHundred;
    }

    public Typeface getMuseoSansRoundedThousand() {
        return MuseoSansRoundedThousand;
    }
}
