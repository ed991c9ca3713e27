/*
 * Asks the user for the runtime permissions named in the "permissions" string-array extra, then
 * closes once the system reports the answer. onCreate sends the whole array as one request as soon
 * as it finds a missing entry, and onRequestPermissionsResult finishes the activity only for that
 * request code.
 */
package com.zalvavan.bianminfuwu.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PermissionActivity extends Activity {


    private static final int PERMISSION_REQUEST = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String [] permissions = getIntent().getStringArrayExtra("permissions");
            // One missing permission is enough to request the full array, and the return stops the
            // loop so only one request is made.
            for (int i = 0; i < permissions.length; i++){
                if(checkSelfPermission(permissions[i])!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PERMISSION_REQUEST == requestCode) {
            boolean granted = false;
            // granted turns true if any single entry was granted; for example, results {DENIED,
            // GRANTED} still log the message.
            for(int i = 0; i < grantResults.length; i++)
            {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
                    granted = true;
                }
            }
            if (granted) {
                Log.w(PermissionActivity.class.getSimpleName(), "Permissions granted:");
            }
            finish();
        }
    }

}
