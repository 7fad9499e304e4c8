/*
 * Shows the settings screen under a toolbar and keeps a storage-location switch in step with the
 * main screen's picture and video tabs. The activity puts a SettingsFragment into its container.
 * The fragment loads the preference XML, wires click handlers for the about, privacy-policy and
 * ad-consent entries, and listens to the default SharedPreferences between onStart and onStop.
 * When the storage key flips, it resolves the matching root path through Utilidad, points both
 * tabs at the statuses folder under that root and shows a snackbar. The fragment's reference to
 * its host is resolved in onAttach and onCreate and cleared in onDetach.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;

public class SettingsActivity extends AppCompatActivity {

    public static SettingsActivity instance;

    public static SettingsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // replace swaps whatever is in the container for a new SettingsFragment, so each onCreate,
        // including after recreation, ends with a fresh fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        Toolbar toolbar = findViewById(R.id.toolbar3);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns null if no action bar was set, so the Up arrow is only
        // enabled when the toolbar was installed.
        if ( getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes the screen; the super call still runs, so its result is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish() ;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Fetched again in onStart and onStop, and also in onCreate; the change listener reads
         * this field.
         */
        SharedPreferences preferences ;
        Preference storagePreference;
        Preference aboutPreference;
        Preference privacyPreference;
        Preference consentPreference;
        /**
         * Host activity used for every Context, snackbar and analytics call below; it is null
         * after onDetach.
         */
        SettingsActivity activity;
        /**
         * Root paths, each resolved by Utilidad.getStoragePath at most once per fragment instance
         * and then reused.
         */
        private String externalStoragePath = null, internalStoragePath = null;
        private String activityName;
        public FirebaseAnalytics analytics;
        String nullContextMessage = "Contexto Nulo";

        /**
         * When the main screen has an instance, fills activity from getActivity(); if that is null
         * too and activityName names this class, it takes the static instance.
         */
        private void ensureActivity(){
            // With no main-screen instance it only logs an analytics event and returns, leaving
            // activity as it was.
            if (ActivityForW.getInstance() == null) {
                if (nullContextMessage != null ){
                    Bundle bundle = new Bundle();
                    bundle.putString("Contexto_Nulo",nullContextMessage);
                    // analytics is only set later in onCreate, so the event goes through its own
                    // instance.
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("Contexto_Nulo",bundle);
                }
                return;
            }

            if (activity == null && getActivity() != null){
                activity = (SettingsActivity) getActivity();
            }

            if (activity == null && getActivity() == null && activityName.equals(SettingsActivity.class.getSimpleName())){
                activity = SettingsActivity.getInstance();
            }
        }

        @Override
        public void onAttach(@NonNull Context context) {
            // The host is taken before super.onAttach; ensureActivity then gets a second chance to
            // fill it.
            if (activity == null) {
                if (context instanceof SettingsActivity) {
                    activity = (SettingsActivity) getActivity();
                }
            }

            ensureActivity();

            super.onAttach(context);
        }

        /**
         * Left empty: super.onCreate calls this, and the XML is loaded afterwards in onCreate
         * through addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ensureActivity();

            // Needs the preference manager that super.onCreate sets up, so it must stay after that
            // call.
            addPreferencesFromResource(R.xml.root_preferences);
            // storagePreference and consentPreference are used below without a null check, so
            // their keys must exist in root_preferences; the other two are checked before use.
            storagePreference = findPreference("select_sdcard");
            aboutPreference = findPreference("key_about");
            privacyPreference = findPreference("privacy_policy");
            consentPreference = findPreference("key_eu_consent");

            // analytics and preferences are built from activity, so ensureActivity must have set
            // it before this point.
            analytics = FirebaseAnalytics.getInstance(activity);

            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // A stored true shows the external summary; otherwise the summary from the XML stays.
            if (preferences.getBoolean(storagePreference.getKey(),false)){
                storagePreference.setSummary(getString(R.string.almacenamiento_externo));
            }

            // The consent entry is enabled only when the consent SDK reports the request location
            // as in the EEA or unknown.
            if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
            /* Enable consent button */
                consentPreference.setEnabled(true);
            } else {
            /* Disable consent button */
                consentPreference.setEnabled(false);
                Log.d("SettingsActivity", "Deshabilitado Showing Personalized ads") ;
            }


            if (aboutPreference != null) {
                aboutPreference.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(activity, AboutActivity.class));
                    return true ;
                });
            }

            if (privacyPreference != null) {
                privacyPreference.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://developer.example/privacy_policy.html"));
                        startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    return true ;
                });
            }

            if (consentPreference != null) {
                consentPreference.setOnPreferenceClickListener(preference -> {
                    if (consentPreference.isEnabled())
                    {
                        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                        // reset clears the stored consent state in ConsentInformation; the
                        // snackbar is anchored to the coordinator2 view in the host's layout.
                        consentInformation.reset();
                        Utilidad.showSnackbar(activity, activity.findViewById(R.id.coordinator2),R.string.consent_reset);
                        Log.d("ActivityForW","Consent Reiniciado");


                        return true ;
                    }else {
                        Utilidad.showSnackbar(activity, activity.findViewById(R.id.coordinator2),R.string.usuarios_eea);
                        return true ;
                    }

                });
            }

        }

        @Override
        public void onDetach() {
            // Drops the host so nothing here holds the activity after the fragment leaves it.
            activity = null;

            super.onDetach();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the storage key is handled; changes to any other key are ignored.
            if (key.equals(storagePreference.getKey())){
                if (preferences.getBoolean(storagePreference.getKey(),false)){
                    preferences.edit().putBoolean(storagePreference.getKey(),true).apply();
                    storagePreference.setSummary(getString(R.string.almacenamiento_externo));
                    // Each root path is resolved once in this fragment's life and kept; the main
                    // screen's tabs reload from the chosen root on every switch.
                    if (externalStoragePath == null) {
                        // Example: a root of /storage/XXXX gives the tabs
                        // /storage/XXXX/Whatsapp/Media/.Statuses.
                        externalStoragePath = Utilidad.getStoragePath( activity, true);
                    }
                    // Without a main screen (e.g. after the process was restored) there are no tabs to
                    // reload: a new main screen reads the setting when it is created.
                    if (ActivityForW.getInstance() != null) {
                        ActivityForW.getInstance().picturesFragment.loadFromPath(externalStoragePath + "/Whatsapp/Media/.Statuses");
                        ActivityForW.getInstance().videosFragment.loadFromPath(externalStoragePath + "/Whatsapp/Media/.Statuses");
                    }
                    Utilidad.showSnackbar(activity, activity.findViewById(R.id.coordinator2),R.string.almacenamiento_externo);
                }
                else {
                    preferences.edit().putBoolean(storagePreference.getKey(),false).apply();
                    storagePreference.setSummary(getString(R.string.almacenamiento_interno));
                    if (internalStoragePath == null){
                        internalStoragePath = Utilidad.getStoragePath(activity, false);
                    }
                    if (ActivityForW.getInstance() != null) {
                        ActivityForW.getInstance().picturesFragment.loadFromPath(internalStoragePath + "/Whatsapp/Media/.Statuses");
                        ActivityForW.getInstance().videosFragment.loadFromPath(internalStoragePath + "/Whatsapp/Media/.Statuses");
                    }
                    Utilidad.showSnackbar(activity,activity.findViewById(R.id.coordinator2),R.string.almacenamiento_interno);
                }
            }
        }

        @Override
        public void onStart() {
            // The listener is registered in onStart and removed in onStop, so storage changes are
            // acted on only while the screen is started.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            preferences.registerOnSharedPreferenceChangeListener(this);
            super.onStart();
        }

        @Override
        public void onStop() {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onStop();
        }
    }
}
