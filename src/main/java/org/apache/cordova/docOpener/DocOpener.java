/*
 * Handles the "openDoc" action from the web side. execute reads a base64 payload and options,
 * saveDoc decodes the payload and writes it to a folder as tempDoc.<type>, and openFile hands a
 * content URI to a chooser of viewer apps. If the storage permissions are not yet held, saveDoc
 * stores itself as a deferred call in pendingSave, with its callback, and requests them.
 * onRequestPermissionsResult later runs that call or fails it. The two pending fields hold at most
 * one waiting save, so a new request made before the answer replaces the earlier one.
 */
package org.apache.cordova.docOpener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocOpener extends CordovaPlugin {
  // the save to retry, and its callback, once the storage permissions are answered
  private Callable<Boolean> pendingSave;
  /**
   * Kept apart from pendingSave so that a denial, or an exception from the retried save, can still
   * be reported to the caller.
   */
  private CallbackContext pendingCallback;
  
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // Returning false tells Cordova the action is not handled by this plugin.
    if (!action.equals("openDoc")) {
      return false;
    }

 
    try {
      // the required arguments
      String file = args.getString(0);
      // Index 1 must be an object holding a "type" key. A missing or mistyped entry throws
      // JSONException, which is reported through callbackContext.error below. For example, type
      // "pdf" gives the name "tempDoc.pdf".
      JSONObject options = args.getJSONObject(1);

      
      // the optional arguments

      // filename - tempDoc.ext
      String filename = "tempDoc." + options.getString("type");

      // file type
      String type = options.getString("type"); 

      // default - external storage (SD card)
      String folder = Environment.getExternalStorageDirectory() + "/temp";
      if (options.has("folder")) {
          folder = options.getString("folder");
      }

      // default - overwrite file if exists
      Boolean overwrite = true;
      if (options.has("overwrite")) {
        overwrite = options.getBoolean("overwrite");
      } 
      
      // The result of saveDoc goes straight back to Cordova, and it is true also while the
      // permission request is still unanswered.
      return this.saveDoc(file, filename, type, folder, overwrite, callbackContext);

    } catch (JSONException e) {

      // print out the stack trace
      e.printStackTrace();
      callbackContext.error(e.getMessage());
    } catch (InterruptedException e) {

      // print out the stack trace
      e.printStackTrace(); 
    }
    // Reached only after an exception; for InterruptedException no callback is sent.
    return false;
    
  }

  /**
   * Writes only when both storage permissions are held. Otherwise it defers itself and returns
   * true, so execute reports the action as handled.
   */
  private boolean saveDoc(String data, String filename, String type, String folder, Boolean overwrite, CallbackContext callbackContext) throws InterruptedException, JSONException{
    boolean status = false;
    boolean readExternalPermission = PermissionHelper.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE");       
    boolean writeExternalPermission  = PermissionHelper.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"); 
    
    String[] permissions = { 
      "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.READ_EXTERNAL_STORAGE"
    };
  
    if(readExternalPermission & writeExternalPermission) {
      try {
        
        Context context = this.cordova.getActivity().getApplicationContext();
        // make sure folder exists
        File directory = new File(folder); 
  
        if (!directory.exists()) {
          directory.mkdirs();
        }

        File fileWithinDirectory = new File(folder, filename);

        // the file has to be placed directly within the folder
        if (!directory.getCanonicalFile().equals(fileWithinDirectory.getCanonicalFile().getParentFile())) {
          callbackContext.error("The file has to be placed directly within the folder");
          status = false;
        // check if file exists and overwrite flag is not set
        } else if (!overwrite && fileWithinDirectory.exists()) {
    
          // do not overwrite file
          callbackContext.error("File exists");
          status = false;
        } else {

          // decode base64 data
          byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);


          // save doc
          fileWithinDirectory.createNewFile();
          // FileOutputStream truncates any existing file, so overwriting replaces the whole
          // content. The try-with-resources closes the stream even when the write fails, and the
          // IOException reaches the catch below.
          try (FileOutputStream fos = new FileOutputStream(fileWithinDirectory)) {
            fos.write(decodedBytes);
          }
          status = true;
          // getUriForFile needs a FileProvider declared with this authority whose paths cover the
          // folder; otherwise it throws IllegalArgumentException.
          Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".opener.provider", fileWithinDirectory);
          openFile(uri.toString(), filename);
          // Success is reported only after the chooser has been started.
          callbackContext.success();
       
        }
      } catch (FileNotFoundException e) {
        callbackContext.error(e.getMessage());
        status = false;

      } catch (IOException e) {
        callbackContext.error(e.getMessage());
        status = false;
      }
    }
    else{
      // The lambda captures every argument, so the retry repeats the whole method, including the
      // permission test.
      pendingSave = () -> saveDoc(data, filename, type, folder, overwrite, callbackContext);
      pendingCallback = callbackContext;
      // Request code 0 is not checked in onRequestPermissionsResult.
      PermissionHelper.requestPermissions(this, 0, permissions);
      status = true;
    }
    return status;
     
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Starting from length > 0 means an empty result, as when the dialog is dismissed, counts as
    // denied; every entry must also be granted.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    try {
      if (!granted) {
        pendingCallback.error("Permission denied");
      } else {
        // The call re-enters saveDoc, which reports through the same callback; its return value is
        // ignored.
        pendingSave.call();
      }
    } catch (Exception e) {
      pendingCallback.error(e.getMessage());
    }
  }

  private void openFile(String fileUrl, String fileName) throws IOException 
  {
    Intent intent = null;
    Uri path = Uri.parse(fileUrl);
    // Check what kind of file you are trying to open, by comparing the file name with extensions. 
    // When the if condition is matched, plugin sets the correct intent (mime) type, 
    // so Android knew what application to use to open the file
      if (fileName.contains(".doc") || fileName.contains(".docx")) {
          // Word document
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "application/msword");
      } else if (fileName.contains(".pdf")) {
          // PDF file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "application/pdf");
      } else if (fileName.contains(".ppt") || fileName.contains(".pptx")) {
          // Powerpoint file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "application/vnd.ms-powerpoint");
      } else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
          // Excel file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "application/vnd.ms-excel");
      } else if (fileName.contains(".rtf")) {
          // RTF file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "application/rtf");
      } else if (fileName.contains(".wav")) {
          // WAV audio file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "audio/x-wav");
      } else if (fileName.contains(".gif")) {
          // GIF file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "image/gif");
      } else if (fileName.contains(".jpg") || fileName.contains(".jpeg")) {
          // JPG file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "image/jpeg");
      } else if (fileName.contains(".txt")) {
          // Text file
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "text/plain");
      } else if (fileName.contains(".mpg") || fileName.contains(".mpeg") || fileName.contains(".mpe") || fileName.contains(".mp4") || fileName.contains(".avi")) {
          // Video files
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "video/*");
      } else {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(path, "*/*");
      } 
      // Lets the chosen app read the content URI without holding storage permissions of its own.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Wrapping the intent in a chooser asks the user to pick a viewer each time rather than
      // using a default app.
      this.cordova.getActivity().startActivity(Intent.createChooser(intent, "FieldFLEX"));
  }

}
