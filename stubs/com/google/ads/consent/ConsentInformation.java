// Stand-in for ConsentInformation of Google's EU consent SDK: the consent status is kept on the
// device in a SharedPreferences file of its own, and the server's location look-up is replaced by
// the country of the context's current locale.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ConsentInformation {

    private static final String PREFS_FILE = "ads_consent";
    private static final String KEY_STATUS = "consent_status";

    /** The EU 27 plus Iceland, Liechtenstein and Norway. */
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    /** Every instance reads and writes the same preferences file, so they all agree. */
    public static ConsentInformation getInstance(Context context) {
        // Returns a new object on every call, unlike the SDK, whose getInstance returns one shared
        // instance.
        return new ConsentInformation(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** Answers at once with the stored status. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The publisher ids are ignored and onFailedToUpdateConsentInfo is never called, unlike
        // the SDK, which sends the ids to its server and reports failures.
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    /** True for a country of the EEA or when the locale has no country. */
    public boolean isRequestLocationInEeaOrUnknown() {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country == null || country.isEmpty()) {
            return true;
        }
        return EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    }

    public ConsentStatus getConsentStatus() {
        String stored = prefs().getString(KEY_STATUS, null);
        if (stored == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        if (consentStatus == null) {
            reset();
            return;
        }
        prefs().edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    /** Forgets the stored status, which is UNKNOWN again. */
    public void reset() {
        prefs().edit().remove(KEY_STATUS).apply();
    }
}
