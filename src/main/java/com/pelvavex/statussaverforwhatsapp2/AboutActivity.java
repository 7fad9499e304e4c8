/*
 * Fills the about screen with the app name from resources and the installed package's version
 * name, which is looked up through the package manager when the screen is created.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        try {
            // Flag 0 asks for no extra package details, and only versionName is read. If the
            // lookup throws, the stack trace is printed and the version view keeps the text the
            // layout gave it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
