/*
 * Wraps the wizard_holder layout, whose root is a LinearLayout with no child views exposed, so the
 * binding offers only getRoot. inflate inflates the layout and passes its root to bind, which
 * checks only for null and casts.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class WizardHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private WizardHolderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wizard_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardHolderBinding bind(@NonNull View rootView) {
    // This explicit check is needed because there are no child lookups that would otherwise fail
    // on a null root. A root that is not a LinearLayout throws ClassCastException at the cast
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new WizardHolderBinding((LinearLayout) rootView);
  }
}
