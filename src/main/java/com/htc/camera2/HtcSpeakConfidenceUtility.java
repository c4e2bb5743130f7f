/*
 * Picks a confidence threshold for a locale in two steps: getLanguageFromLocale turns the locale's
 * language and country into a language number, and getConfidence maps a few of those numbers to
 * fixed values. Every number without its own case, including 0 for an unlisted language, falls
 * back to DEFAULT_CONFIDENCE. Both methods are static and keep no state beyond that default.
 */
package com.htc.camera2;

import android.util.Log;

import java.util.Locale;

/**
 * Return default confidence value of htc speak.
 */
public class HtcSpeakConfidenceUtility {

    private final static String        LOG_TAG = "HtcSpeakConfidenceUtility";

    private static       int DEFAULT_CONFIDENCE = 35;

    public static int getConfidence( Locale locale ) {
        // A null locale returns the default before getLanguageFromLocale, which would otherwise
        // call methods on it.
        if( locale == null ) {
            Log.e( LOG_TAG, "getConfidence fail. locale is null" );
            return DEFAULT_CONFIDENCE;
        }

        int nLanguage = getLanguageFromLocale( locale );
        Log.d( LOG_TAG, "getConfidence: nLanguage = " + nLanguage );
        int nConfidence;

        // Only numbers 1 to 4, 8, 9 and 19 have cases; for example en-AU gives 3 and then 35,
        // pt-BR gives 9 and then 32, while zh-CN gives 5 and falls to the default.
        switch( nLanguage )
        {
            case 1:
            case 2:
            case 3:
            {
                nConfidence = 35;
            }
            break;
            case 4:
            {
                nConfidence = 41;
            }
            break;
            case 8:
            case 9:
            {
                nConfidence = 32;
            }
            break;
            case 19:
            {
                nConfidence = 40;
            }
            break;
            default: {
                nConfidence = DEFAULT_CONFIDENCE;
            }
        }
        Log.d( LOG_TAG, "getConfidence: confidence = " + nConfidence );

        return nConfidence;
    }

    private static int getLanguageFromLocale(Locale locale) {
        // 0: default 1: en us. 2: en uk 3: en au. 4: zh_TW. 5: zh-Hans. 6: es-ES. 7: es-US, 8:pt-PT. 9:pt-BR. 10:fr. 11:fr-CA. 12: da. 13: nl. 14: fi. 15: de.
        // 16: el(Greek) 17: it 18: ja 19: pl 20: ru 21: sv-SE 22-nb-no 23 zh-Hant-HK 24 TR

        int nLanguage = 0;
        String szLanguage = locale.getLanguage();
        // Only the country is lowercased, so a code such as "GB" still matches "gb"; Locale
        // already returns language codes in lowercase.
        String szCountry = locale.getCountry().toLowerCase();

        Log.d( LOG_TAG, String.format( Locale.US, "getLanguageFromLocale: language:%s  country:%s", szLanguage, szCountry ) );

        // Each language checks its country only where regions differ; an unmatched or empty
        // country takes the branch's final else, so zh-TW and zh with no country both give 4.
        if (szLanguage.equals( "zh" )) {
            if (szCountry.equals( "cn" ))
                nLanguage = 5;
            else if (szCountry.equals( "hk" ))
                nLanguage = 23; //Hant
            else
                nLanguage = 4;
        } else if (szLanguage.equals( "en" )) {
            if (szCountry.equals( "gb" ))
                nLanguage = 2;
            else if (szCountry.equals( "au" ))
                nLanguage = 3;
            else
                nLanguage = 1;
        } else if (szLanguage.equals( "es" )) {
            // Spanish for both the US and Mexico maps to 7; Spanish with any other country maps to
            // 6.
            if (szCountry.equals( "us" ) || szCountry.equals( "mx" ))
                nLanguage = 7;
            else
                nLanguage = 6;
        } else if (szLanguage.equals( "pt" )) {
            if (szCountry.equals( "br" ))
                nLanguage = 9;
            else
                nLanguage = 8;
        } else if (szLanguage.equals( "de" )) {
            nLanguage = 15;
        } else if (szLanguage.equals( "fr" )) {
            if (szCountry.equals( "ca" ))
                nLanguage = 11;
            else
                nLanguage = 10;
        } else if (szLanguage.equals( "el" )) {
            nLanguage = 16;
        } else if (szLanguage.equals( "it" )) {
            nLanguage = 17;
        } else if (szLanguage.equals( "fi" )) {
            nLanguage = 14;
        } else if (szLanguage.equals( "ja" )) {
            nLanguage = 18;
        } else if (szLanguage.equals( "nl" )) {
            nLanguage = 13;
        } else if (szLanguage.equals( "da" )) {
            nLanguage = 12;
        } else if (szLanguage.equals( "pl" )) {
            nLanguage = 19;
        } else if (szLanguage.equals( "ru" )) {
            nLanguage = 20;
        } else if (szLanguage.equals( "sv" )) {
            nLanguage = 21;
        } else if (szLanguage.equals( "nb" )) {
            nLanguage = 22;
        } else if (szLanguage.equals( "tr" )) {
            nLanguage = 24;
        }


        return nLanguage;
    }
}
