/*
 * Binds the afl_texture layout: an AspectFrameLayout root, exposed both through getRoot and as
 * previewAfl, and a TextureView with id texture_view. Inflating and binding an existing tree both
 * end in bind. bind returns a complete instance or throws a NullPointerException naming
 * texture_view.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.AspectFrameLayout;
import com.dorsara.ethere_broadcaster.R;

public final class AflTextureBinding implements ViewBinding {
  @NonNull
  private final AspectFrameLayout rootView;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final TextureView textureView;

  private AflTextureBinding(@NonNull AspectFrameLayout rootView,
      @NonNull AspectFrameLayout previewAfl, @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.previewAfl = previewAfl;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public AspectFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AflTextureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AflTextureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added to parent afterwards only on request; a request with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.afl_texture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AflTextureBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // previewAfl is the root itself, not a child, and the cast throws ClassCastException for any
      // other root type.
      AspectFrameLayout previewAfl = (AspectFrameLayout) rootView;
      id = R.id.texture_view;
      // The texture lookup is the only step that can break out of the block.
      TextureView textureView = rootView.findViewById(id);
      if (textureView == null) {
        break missingId;
      }

      return new AflTextureBinding((AspectFrameLayout) rootView, previewAfl, textureView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
