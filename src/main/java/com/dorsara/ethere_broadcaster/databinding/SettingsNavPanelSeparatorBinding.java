/*
 * Wraps the settings_nav_panel_separator layout, which exposes no child views, so the binding
 * holds only its root. inflate builds the root detached and optionally adds it to a parent, and
 * bind needs no lookups.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class SettingsNavPanelSeparatorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private SettingsNavPanelSeparatorBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, because the add below is done
    // explicitly.
    View root = inflater.inflate(R.layout.settings_nav_panel_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding bind(@NonNull View rootView) {
    // With no ids to look up, this null check is the only validation bind performs.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SettingsNavPanelSeparatorBinding(rootView);
  }
}
