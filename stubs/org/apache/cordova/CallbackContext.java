// Stand-in for the Cordova host's callback to the web app; with no web view here, it drops what it is sent.
package org.apache.cordova;

public class CallbackContext {
  public void success() {
  }

  public void error(String message) {
  }
}
