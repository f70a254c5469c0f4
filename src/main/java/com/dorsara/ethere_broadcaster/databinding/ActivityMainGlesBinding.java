/*
 * Wraps the activity_main_gles layout and exposes only its RelativeLayout root. There are no child
 * views to resolve, so binding reduces to a null check and a cast.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ActivityMainGlesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ActivityMainGlesBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainGlesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainGlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView does it when requested, and bind sees the same root either
    // way.
    View root = inflater.inflate(R.layout.activity_main_gles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainGlesBinding bind(@NonNull View rootView) {
    // The check is explicit because the annotation gives no run-time guarantee. The cast below
    // then throws ClassCastException if the root is not a RelativeLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityMainGlesBinding((RelativeLayout) rootView);
  }
}
