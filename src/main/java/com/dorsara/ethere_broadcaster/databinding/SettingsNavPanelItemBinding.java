/*
 * Gives typed access to the settings_nav_panel_item layout: a LinearLayout root and its
 * navigation_item_text child. The inflate overloads build the tree detached, optionally add it to
 * a parent, and pass it to bind. bind throws a NullPointerException naming the id when the text
 * view is absent.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class SettingsNavPanelItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navigationItemText;

  private SettingsNavPanelItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView navigationItemText) {
    this.rootView = rootView;
    this.navigationItemText = navigationItemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attaching, so the explicit addView below is the only attach;
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.settings_nav_panel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is recorded before the lookup so the exception message can name it if the lookup
      // returns null.
      id = R.id.navigation_item_text;
      TextView navigationItemText = rootView.findViewById(id);
      if (navigationItemText == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; another root type throws ClassCastException.
      return new SettingsNavPanelItemBinding((LinearLayout) rootView, navigationItemText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
