/*
 * Tests run the document-opening plug-in under Robolectric, feeding it an encoded payload plus
 * JSON options through execute and reading back the written file, the chooser Intent it starts,
 * and the message given to the callback. Each test starts with storage permissions granted, and
 * the document is saved under a "temp" folder on external storage unless the options name another
 * folder.
 */
package org.apache.cordova.docOpener;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocOpenerTest {
  static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
  static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
  Activity activity;
  DocOpener opener = new DocOpener();
  File folder;
  String said;
  /**
   * Records only the latest outcome in said; null means the plug-in has not answered yet.
   */
  CallbackContext callback = new CallbackContext() {
    @Override public void success() { said = "success"; }
    @Override public void error(String message) { said = message; }
  };

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
    // CordovaInterface has a single method, so a lambda hands the plug-in this test's activity.
    opener.cordova = () -> activity;
    folder = new File(Environment.getExternalStorageDirectory(), "temp");
  }

  boolean open(String data, String options) throws Exception {
    return opener.execute("openDoc", new JSONArray().put(data).put(new JSONObject(options)), callback);
  }

  Intent viewed() {
    // Each call takes the next queued launch, so every successful open must be matched by exactly
    // one viewed call.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void opensSavedDocInChooser() throws Exception {
    assertTrue(open("SGVsbG8=", "{type:'pdf'}"));
    assertEquals("success", said);
    File saved = new File(folder, "tempDoc.pdf");
    assertEquals("Hello", new String(Files.readAllBytes(saved.toPath())));
    Intent view = viewed();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The expected URI is the provider authority, then the "root" segment, then the file's
    // canonical absolute path.
    assertEquals("content://org.example.app.opener.provider/root" + saved.getCanonicalPath(), view.getData().toString());
    assertEquals("application/pdf", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void savesOnlyOnceStoragePermissionsAreGranted() throws Exception {
    shadowOf(activity.getApplication()).denyPermissions(READ, WRITE);
    assertTrue(open("SGVsbG8=", "{type:'pdf'}"));
    // WRITE comes before READ because the test expects the request in that order, with request
    // code 0.
    String[] asked = {WRITE, READ};
    assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertNull(said);
    // Result 0 is granted and -1 is denied, so one refusal must fail the call and leave no file
    // behind.
    opener.onRequestPermissionsResult(0, asked, new int[] {0, -1});
    assertEquals("Permission denied", said);
    assertFalse(new File(folder, "tempDoc.pdf").exists());
    shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
    // Permissions are granted again first, so the retried result finds the storage writable.
    opener.onRequestPermissionsResult(0, asked, new int[] {0, 0});
    assertEquals("Hello", new String(Files.readAllBytes(new File(folder, "tempDoc.pdf").toPath())));
    assertEquals("application/pdf", viewed().getType());
    assertEquals("success", said);
  }

  @Test
  public void refusesWhatItMayNotWrite() throws Exception {
    File own = Files.createTempDirectory("docs").toFile();
    assertTrue(open("b2xk", "{type:'txt', folder:'" + own + "'}"));
    assertFalse(open("bmV3", "{type:'txt', folder:'" + own + "', overwrite:false}"));
    assertEquals("File exists", said);
    // The refused second write leaves the first write's content in place.
    assertEquals("old", new String(Files.readAllBytes(new File(own, "tempDoc.txt").toPath())));
    // The directory named "tempDoc." exists, so the type '/x' would name a writable path inside
    // it; the refusal therefore comes from the placement rule, not from a missing parent.
    assertTrue(new File(own, "tempDoc.").mkdir());
    assertFalse(open("bmV3", "{type:'/x', folder:'" + own + "'}"));
    assertFalse(new File(own, "tempDoc./x").exists());
    assertEquals("The file has to be placed directly within the folder", said);
    assertFalse(open("bmV3", "{}"));
    assertEquals("No value for type", said);
    // An unrecognised action returns false.
    assertFalse(opener.execute("closeDoc", new JSONArray(), new CallbackContext()));
  }

  @Test
  public void picksMimeTypeByExtension() throws Exception {
    String[] rules = {"docx", "application/msword", "pptx", "application/vnd.ms-powerpoint", "jpeg", "image/jpeg",
        "mp4", "video/*", "zip", "*/*"};
    for (int i = 0; i < rules.length; i += 2) {
      assertTrue(open("SGVsbG8=", "{type:'" + rules[i] + "'}"));
      assertEquals(rules[i + 1], viewed().getType());
    }
  }
}
