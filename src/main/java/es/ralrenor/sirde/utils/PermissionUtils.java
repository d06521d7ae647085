/*
 * Runtime-permission helpers for activities. requestPermission either returns at once, asks the
 * system, or shows a dialog that leads to the app's settings page. It remembers that a permission
 * was requested before with a boolean stored under a caller-chosen key in the caller's
 * SharedPreferences. isPermissionGranted reads the result arrays that the activity receives after
 * a request. AlertDialogForUnsetPermission shows the same explanatory dialog on demand, and the
 * Cancel buttons in both dialogs finish the activity.
 */
package es.ralrenor.sirde.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public abstract class PermissionUtils {

    /**
     * Returns true when the permission is already granted or a system request was just made. It
     * returns false only when the settings dialog is shown. A true result after a request does not
     * mean the permission is held, since the outcome arrives later under requestId.
     */
    public static boolean requestPermission(final Activity activity, final int requestId, final String permission, String sharedPreferenceName, final SharedPreferences mSharedPreferences) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // Ya dados
            return true;
        }

        // No tenemos permiso, se pide
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission},
                    requestId);
            return true;
        } else {
            // The flag is set only after a first request. If it is set and no rationale is due,
            // the user is sent toward settings instead of being asked again. Example: the first
            // call requests and stores true, and a later denied call with no rationale due shows
            // the dialog.
            if (mSharedPreferences.getBoolean(sharedPreferenceName, false)) {
                // No tenemos permiso y lo hemos pedido anteriormente
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("PERMISO NECESARIO");
                builder.setMessage("EL permiso " + getPermissionText(permission) + " es necesario para el correcto funcionamiento de la aplicación. Por favor, active el permiso en los ajustes de la aplicación.");

                builder.setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI makes the settings screen open this app's own details
                        // page.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelar
                        Log.d("Cancelar", "onClick: Cancelling");
                        // Cancel closes the calling activity, not just the dialog.
                        activity.finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            } else {
                // Pedirlo
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestId);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(sharedPreferenceName, true);
                // The flag is written right after the request, so the next call takes the settings
                // branch if the permission is still missing and no rationale is due.
                editor.apply();
                return true;
            }
        }
    }

    /**
     * Finds the permission in the permissions array and reports whether the result at the same
     * index is granted. A permission that is not listed gives false. Both arrays must be parallel,
     * as in an onRequestPermissionsResult callback.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults,
                                              String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Gives the label used in the dialog text for three permissions. Any other permission yields
     * an empty label.
     */
    private static String getPermissionText(String permission){
            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                return "'localización'";
            if(permission.equals(Manifest.permission.READ_PHONE_STATE))
                return "'teléfono'";
            if(permission.equals(Manifest.permission.CAMERA))
                return "'acceso a cámara'";

        return "";
    }

    /**
     * Shows the explanation dialog without requesting anything. can_go_to_settings decides whether
     * the positive button opens the app's settings page or finishes the activity. Cancel finishes
     * the activity in both cases.
     */
    public static void AlertDialogForUnsetPermission(Activity activity, String permission, boolean can_go_to_settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("PERMISO NECESARIO");
        builder.setMessage("El permiso " + getPermissionText(permission) + " es necesario para el correcto funcionamiento de la aplicación. Por favor, active el permiso en los ajustes de la aplicación.");

        if (can_go_to_settings) {
            builder.setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            });
        } else {
            builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Salir
                    Log.d("Salir", "onClick: Cancelling");
                    activity.finish();
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelar
                Log.d("Cancelar", "onClick: Cancelling");
                activity.finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
