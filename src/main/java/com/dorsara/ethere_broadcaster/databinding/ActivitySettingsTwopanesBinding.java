/*
 * Binds the activity_settings_twopanes layout, exposing its LinearLayout root and two FrameLayout
 * children, settings and settingsNavigate. inflate creates the tree and passes it to bind, which
 * resolves both ids in order and builds the instance only if both exist. Its fields and ids are
 * the same as those of ActivitySettingsTwopanesNarrowBinding; only the inflated layout differs.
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

public final class ActivitySettingsTwopanesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settings;

  @NonNull
  public final FrameLayout settingsNavigate;

  private ActivitySettingsTwopanesBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout settings, @NonNull FrameLayout settingsNavigate) {
    this.rootView = rootView;
    this.settings = settings;
    this.settingsNavigate = settingsNavigate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsTwopanesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsTwopanesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that only addView attaches the root. A true attachToParent with
    // a null parent fails there.
    View root = inflater.inflate(R.layout.activity_settings_twopanes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsTwopanesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.settings;
      FrameLayout settings = rootView.findViewById(id);
      if (settings == null) {
        break missingId;
      }

      // Reached only after settings was found. If both panes are missing, the error names
      // settings.
      id = R.id.settings_navigate;
      FrameLayout settingsNavigate = rootView.findViewById(id);
      if (settingsNavigate == null) {
        break missingId;
      }

      return new ActivitySettingsTwopanesBinding((LinearLayout) rootView, settings,
          settingsNavigate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
