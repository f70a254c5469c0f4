/*
 * Binds the activity_settings_twopanes_narrow layout, a LinearLayout root with the two FrameLayout
 * panes settings and settingsNavigate. The same ids and fields appear in
 * ActivitySettingsTwopanesBinding; only the layout resource passed to the inflater differs. Every
 * path, whether inflating or binding an existing tree, goes through bind, which either returns an
 * instance with both panes set or throws.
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

public final class ActivitySettingsTwopanesNarrowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settings;

  @NonNull
  public final FrameLayout settingsNavigate;

  private ActivitySettingsTwopanesNarrowBinding(@NonNull LinearLayout rootView,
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
  public static ActivitySettingsTwopanesNarrowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root carries no container layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsTwopanesNarrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings_twopanes_narrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsTwopanesNarrowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.settings;
      FrameLayout settings = rootView.findViewById(id);
      if (settings == null) {
        break missingId;
      }

      // A miss here means settings was found but settings_navigate was not, and the thrown message
      // names settings_navigate.
      id = R.id.settings_navigate;
      FrameLayout settingsNavigate = rootView.findViewById(id);
      if (settingsNavigate == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new ActivitySettingsTwopanesNarrowBinding((LinearLayout) rootView, settings,
          settingsNavigate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
