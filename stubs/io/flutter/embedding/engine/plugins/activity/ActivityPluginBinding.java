// Stand-in for Flutter's ActivityPluginBinding, which no registry serves here: the activity a plugin is
// attached to, and its activity result listeners, asked in turn until one takes the result.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<ActivityResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(ActivityResultListener listener) {
    listeners.add(listener);
  }

  public void removeActivityResultListener(ActivityResultListener listener) {
    listeners.remove(listener);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // A copy, since a listener may remove itself while it answers.
    for (ActivityResultListener listener : new ArrayList<>(listeners)) {
      // Stops at the first taker; Flutter asks every listener.
      if (listener.onActivityResult(requestCode, resultCode, data)) {
        return true;
      }
    }
    return false;
  }
}
