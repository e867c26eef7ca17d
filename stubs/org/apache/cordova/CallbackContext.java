// Stand-in for the Cordova host's callback to the web app; DocOpener calls none of its members.
package org.apache.cordova;

public class CallbackContext {
}
