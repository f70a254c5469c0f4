/*
 * Binds the controls layout into a parent the caller supplies and exposes six buttons found there:
 * one AppCompatButton and five AppCompatImageButtons. Unlike inflate methods that return the
 * inflated root, inflate here attaches the layout to parent and binds parent itself. As a result,
 * getRoot returns the parent, and the root field is typed only as View. bind looks up the six ids
 * in a fixed order and throws a NullPointerException naming the first one that is absent.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ControlsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnFlash;

  @NonNull
  public final AppCompatImageButton btnFlip;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnSettings;

  @NonNull
  public final AppCompatImageButton btnShoot;

  private ControlsBinding(@NonNull View rootView, @NonNull AppCompatButton btnCapture,
      @NonNull AppCompatImageButton btnFlash, @NonNull AppCompatImageButton btnFlip,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnSettings,
      @NonNull AppCompatImageButton btnShoot) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnMute = btnMute;
    this.btnSettings = btnSettings;
    this.btnShoot = btnShoot;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no variant without a parent, because the layout is always inflated into one.
   */
  @NonNull
  public static ControlsBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Null is rejected here since the annotation is not enforced at run time, and the parent is
    // needed both to inflate into and to bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so the lookups in bind
    // search the whole parent for the six ids.
    inflater.inflate(R.layout.controls, parent);
    return bind(parent);
  }

  @NonNull
  public static ControlsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_capture;
      AppCompatButton btnCapture = rootView.findViewById(id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_flash;
      AppCompatImageButton btnFlash = rootView.findViewById(id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      AppCompatImageButton btnFlip = rootView.findViewById(id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = rootView.findViewById(id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      AppCompatImageButton btnSettings = rootView.findViewById(id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_shoot;
      AppCompatImageButton btnShoot = rootView.findViewById(id);
      if (btnShoot == null) {
        break missingId;
      }

      // rootView is stored without a cast, so any View type works as the root here.
      return new ControlsBinding(rootView, btnCapture, btnFlash, btnFlip, btnMute, btnSettings,
          btnShoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
