/*
 * Binds the afl_surface layout, whose root is an AspectFrameLayout holding a SurfaceView with id
 * surface_view. The root is exposed twice, through getRoot and as previewAfl, which are the same
 * object. bind casts the root first and then looks up the surface. It returns an instance only
 * when the surface exists and otherwise throws a NullPointerException naming surface_view.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.AspectFrameLayout;
import com.dorsara.ethere_broadcaster.R;

public final class AflSurfaceBinding implements ViewBinding {
  @NonNull
  private final AspectFrameLayout rootView;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final SurfaceView surfaceView;

  private AflSurfaceBinding(@NonNull AspectFrameLayout rootView,
      @NonNull AspectFrameLayout previewAfl, @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.previewAfl = previewAfl;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public AspectFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AflSurfaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AflSurfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.afl_surface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AflSurfaceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of another type throws ClassCastException
      // even when the surface is present.
      AspectFrameLayout previewAfl = (AspectFrameLayout) rootView;
      id = R.id.surface_view;
      // This is the only lookup that can fail, so id always holds surface_view when the block is
      // left.
      SurfaceView surfaceView = rootView.findViewById(id);
      if (surfaceView == null) {
        break missingId;
      }

      return new AflSurfaceBinding((AspectFrameLayout) rootView, previewAfl, surfaceView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
