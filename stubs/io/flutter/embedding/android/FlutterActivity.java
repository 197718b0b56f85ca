// Stand-in for Flutter's FlutterActivity, which no registry serves here: a plain Activity that gives a
// plugin an ActivityPluginBinding on itself and hands each activity result to the listeners added there.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
  /**
   * Flutter's FlutterActivity has no such field.
   */
  public final ActivityPluginBinding pluginBinding = new ActivityPluginBinding(this);

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    pluginBinding.onActivityResult(requestCode, resultCode, data);
  }
}
