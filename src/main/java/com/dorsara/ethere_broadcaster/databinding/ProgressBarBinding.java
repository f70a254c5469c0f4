/*
 * Attaches the progress_bar layout to an existing parent and exposes its ProgressBar as indicator.
 * The inflated views go straight into parent, and the binding's root is parent itself, so bind
 * searches the whole parent for the indicator id.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ProgressBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ProgressBar indicator;

  private ProgressBarBinding(@NonNull View rootView, @NonNull ProgressBar indicator) {
    this.rootView = rootView;
    this.indicator = indicator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This overload always attaches into parent, so a null parent is rejected up front with a
    // named exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent, the two-argument inflate attaches the result to it; the returned
    // view is not kept because bind is given parent directly.
    inflater.inflate(R.layout.progress_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ProgressBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      ProgressBar indicator = rootView.findViewById(id = R.id.indicator);
      if (indicator == null) {
        break missingId;
      }

      return new ProgressBarBinding(rootView, indicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
