/*
 * Attaches the vumeter layout into a parent and exposes its AudioLevelMeter view. inflate adds the
 * layout's views directly to parent and binds parent, so the root is the caller's container. bind
 * throws an exception naming audio_level_meter if that view is absent.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.AudioLevelMeter;
import com.dorsara.ethere_broadcaster.R;

public final class VumeterBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  private VumeterBinding(@NonNull View rootView, @NonNull AudioLevelMeter audioLevelMeter) {
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static VumeterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This overload always attaches into parent, so a null parent fails here with a named
    // exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to the non-null parent, and bind then searches that
    // parent.
    inflater.inflate(R.layout.vumeter, parent);
    return bind(parent);
  }

  @NonNull
  public static VumeterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned inside the call, so it is already set when the null test breaks out and the
      // message names the right view.
      AudioLevelMeter audioLevelMeter = rootView.findViewById(id = R.id.audio_level_meter);
      if (audioLevelMeter == null) {
        break missingId;
      }

      return new VumeterBinding(rootView, audioLevelMeter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
