/*
 * Gates app start on storage permission. On Android 6.0 and later, if Utilidad reports the
 * permission missing, it shows a dialog the user cannot dismiss by tapping outside or pressing
 * Back. Its grant button requests read and write storage with request code 101, and its cancel
 * button closes the app. Once permission is granted, or on older versions, it starts ActivityForW
 * and finishes. The dialog is kept in a field so it can be shown again after a denial and
 * cancelled in onDestroy.
 */
package com.pelvavex.statussaverforwhatsapp2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvavex.statussaverforwhatsapp2.util.Utilidad;

public class Splash extends AppCompatActivity {

    private AlertDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permissions exist only from Android 6.0; below that, storage access is granted
        // at install, so it goes straight on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utilidad utilidad = new Utilidad(this);
            boolean canAccessStorage = utilidad.hasStoragePermissions();

            if (!canAccessStorage) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the only ways out are the two buttons, and the screen is
                // never left blank with no dialog.
                builder.setCancelable(false);
                View view = View.inflate(this, R.layout.permisos_almacenamiento, null);
                builder.setView(view);
                builder.setPositiveButton(R.string.buttongrant, (dialog, which) -> {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            101);
                    dialog.dismiss();
                });

                builder.setNegativeButton(R.string.buttoncancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
                dialog = builder.create();

                // Showing a dialog for an activity that is already finishing would attach a window
                // to a closing activity.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
            else
            {
                startMainActivity();
            }
        }
        else{
            startMainActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog still on screen so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101){
            // Only the first result, WRITE_EXTERNAL_STORAGE, is checked. On denial a toast appears
            // and the dialog comes back, so the user can ask again or cancel.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMainActivity();
            }
            else
            {
                Toast.makeText(this,R.string.permissionmsg,Toast.LENGTH_SHORT).show();
                // The dialog is non-null here because the request is only made from its grant
                // button.
                dialog.show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startMainActivity() {
        startActivity(new Intent(this, ActivityForW.class));
        // finish removes the splash from the back stack, so Back on the main screen does not
        // return here.
        finish();
    }
}
