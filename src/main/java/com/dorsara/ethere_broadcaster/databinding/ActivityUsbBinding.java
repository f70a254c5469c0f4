/*
 * Binds the activity_usb layout, exposing its RelativeLayout root and the toggle button with id
 * camera_button. Both inflate methods route through bind. bind finds the button or throws a
 * NullPointerException naming camera_button, so no instance is built without it.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ActivityUsbBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatToggleButton cameraButton;

  private ActivityUsbBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatToggleButton cameraButton) {
    this.rootView = rootView;
    this.cameraButton = cameraButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root take layout params from it while staying detached. The root is
    // added only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_usb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsbBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.camera_button;
      // findViewById casts to AppCompatToggleButton through its generic return type, so a view of
      // another type under this id throws ClassCastException.
      AppCompatToggleButton cameraButton = rootView.findViewById(id);
      if (cameraButton == null) {
        break missingId;
      }

      return new ActivityUsbBinding((RelativeLayout) rootView, cameraButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
