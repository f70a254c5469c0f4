/*
 * Binds the activity_settings_onepane layout, a LinearLayout root holding one FrameLayout with id
 * settings, which is exposed as a field. Both inflate methods end in bind, which looks up that
 * single child and throws a NullPointerException naming the id if it is absent. As a result,
 * settings is never null in a built instance.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ActivitySettingsOnepaneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settings;

  private ActivitySettingsOnepaneBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout settings) {
    this.rootView = rootView;
    this.settings = settings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsOnepaneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsOnepaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. The root is attached below only when attachToParent
    // is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_settings_onepane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsOnepaneBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.settings;
      // findViewById searches the root and all its descendants, so the settings view may sit at
      // any depth.
      FrameLayout settings = rootView.findViewById(id);
      if (settings == null) {
        break missingId;
      }

      return new ActivitySettingsOnepaneBinding((LinearLayout) rootView, settings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
