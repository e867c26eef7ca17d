// Stand-in for the Cordova host's interface: hands the plug-in the app's activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
  Activity getActivity();
}
