// Stand-in for the Cordova host's plug-in base class: only what DocOpener uses.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
  public CordovaInterface cordova;

  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    return false;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
  }
}
