/*
 * Static helpers for a styled confirmation snackbar, a device vendor check, a connectivity check
 * and choosing a storage volume path, plus an instance method that checks storage permissions
 * against the context it was built with. The storage root captured when the class loads is the
 * fallback whenever no matching volume is found.
 */
package com.pelvavex.statussaverforwhatsapp2.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.pelvavex.statussaverforwhatsapp2.R;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utilidad {

    public static String adBannerId = "YOUR_BANNER_AD_UNIT_ID";
    public static String adInterstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private Context context;

    /**
     * Evaluated once when the class loads; getStoragePath returns it unless a volume with the
     * requested removable flag is found.
     */
    @Keep public static final String WHATSAPP_STATUSES_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath();

    public Utilidad(Context context) {
        this.context = context;
    }
    /**
     * Shows a short snackbar with the app's primary dark background, white text and a done icon to
     * the right of the message.
     */
    public static void showSnackbar(Context context, View rootView, int msgResId) {
        Snackbar snackbar = Snackbar.make(rootView, msgResId, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_done,0);
        snackbar.show();
    }

    public static boolean isSamsungDevice() {
        // Matches the fixed vendor name anywhere in either the device or the manufacturer string,
        // ignoring case.
        return Build.DEVICE.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static boolean isNetworkConnected(Context context){
        NetworkInfo networkInfo;
        try{
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connecting counts as connected; a missing service, no active network or any thrown
            // exception yields false.
            if(manager != null && (networkInfo = manager.getActiveNetworkInfo()) != null
                    && networkInfo.isConnectedOrConnecting()){

                return true;

            }else{

                return false;
            }
        }catch (Exception e){

            return false;

        }
    }

    @NonNull
    public static String getStoragePath(Context context, boolean is_removable) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String path = WHATSAPP_STATUSES_LOCATION;

        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

            // The volume list is read by reflection, and the first volume whose removable flag
            // equals is_removable wins; asking for a removable volume on a device with only
            // internal storage returns the fallback root.
            Method getVolumeListMethod = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovableMethod = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeListMethod.invoke(sm);

            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path_var = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovableMethod.invoke(storageVolumeElement);

                if (is_removable == removable) {
                    path = path_var;
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return path;
    }


    public boolean hasStoragePermissions() {
        // True only when both read and write external storage permissions are granted to the
        // stored context.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) &&
               (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
    }
}
