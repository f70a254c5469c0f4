/*
 * Gives typed access to the settings_nav_panel_view layout: a ScrollView root whose
 * navigation_list child is exposed as navigationList. Inflation is detached, optionally followed
 * by an explicit add to a parent, and then bind looks up the child. If the child is missing, bind
 * throws an exception naming its id.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class SettingsNavPanelViewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Exposed so callers can fill the list held inside the scroll root; this binding adds nothing to
   * it.
   */
  @NonNull
  public final LinearLayout navigationList;

  private SettingsNavPanelViewBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout navigationList) {
    this.rootView = rootView;
    this.navigationList = navigationList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; the view is added below only when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_nav_panel_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Setting id first lets the exception below report navigation_list by name if it is missing.
      id = R.id.navigation_list;
      LinearLayout navigationList = rootView.findViewById(id);
      if (navigationList == null) {
        break missingId;
      }

      // The cast requires the given root to be a ScrollView; any other root type throws
      // ClassCastException.
      return new SettingsNavPanelViewBinding((ScrollView) rootView, navigationList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
