// Stand-in for the Cordova host's permission helper, answered by the app's activity.
package org.apache.cordova;

import android.content.pm.PackageManager;

public class PermissionHelper {
  public static boolean hasPermission(CordovaPlugin plugin, String permission) {
    return plugin.cordova.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    plugin.cordova.getActivity().requestPermissions(permissions, requestCode);
  }
}
