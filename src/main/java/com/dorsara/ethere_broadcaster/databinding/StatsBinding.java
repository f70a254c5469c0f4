/*
 * Attaches the stats layout into a given parent and exposes eleven of its views as typed fields:
 * ten AppCompatTextViews and one LinearLayout. inflate adds the inflated views directly to parent
 * and then binds parent itself, so the binding's root is the caller's container. bind looks up
 * each id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException with that id's resource name. A binding is built only when all eleven views
 * are found.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class StatsBinding implements ViewBinding {
  /**
   * Typed as View because no cast is made: it is the parent given to inflate, or whatever view
   * bind received.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatTextView connectionName;

  /**
   * The suffixed fields match ids with the same suffix, e.g. connectionName1 to
   * R.id.connection_name1 and connectionStatus2 to R.id.connection_status2.
   */
  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  @NonNull
  public final AppCompatTextView fps;

  /**
   * recIndicator is the one LinearLayout among these fields; every other field is a text view.
   */
  @NonNull
  public final LinearLayout recIndicator;

  @NonNull
  public final AppCompatTextView talkbackIndicator;

  @NonNull
  public final AppCompatTextView zoomRatio;

  /**
   * Only bind calls this private constructor, and only after every lookup succeeded, so every
   * field of a built binding is non-null.
   */
  private StatsBinding(@NonNull View rootView, @NonNull AppCompatTextView broadcastTime,
      @NonNull AppCompatTextView connectionName, @NonNull AppCompatTextView connectionName1,
      @NonNull AppCompatTextView connectionName2, @NonNull AppCompatTextView connectionStatus,
      @NonNull AppCompatTextView connectionStatus1,
      @NonNull AppCompatTextView connectionStatus2, @NonNull AppCompatTextView fps,
      @NonNull LinearLayout recIndicator, @NonNull AppCompatTextView talkbackIndicator,
      @NonNull AppCompatTextView zoomRatio) {
    this.rootView = rootView;
    this.broadcastTime = broadcastTime;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.fps = fps;
    this.recIndicator = recIndicator;
    this.talkbackIndicator = talkbackIndicator;
    this.zoomRatio = zoomRatio;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Attaching into parent is unconditional, so a null parent is rejected with a named exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent, the two-argument inflate adds the layout's views to it; the return
    // value is unused because bind is given parent.
    inflater.inflate(R.layout.stats, parent);
    return bind(parent);
  }

  @NonNull
  public static StatsBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides the error: if both fps and zoom_ratio are absent, the message names fps
    // because it is checked first.
    missingId: {
      id = R.id.broadcast_time;
      AppCompatTextView broadcastTime = rootView.findViewById(id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = rootView.findViewById(id);
      if (connectionName == null) {
        break missingId;
      }

      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = rootView.findViewById(id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = rootView.findViewById(id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = rootView.findViewById(id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = rootView.findViewById(id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = rootView.findViewById(id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = rootView.findViewById(id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.rec_indicator;
      // The lookup's generic return is assigned as a LinearLayout, so a view of another type with
      // this id throws ClassCastException.
      LinearLayout recIndicator = rootView.findViewById(id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.talkback_indicator;
      AppCompatTextView talkbackIndicator = rootView.findViewById(id);
      if (talkbackIndicator == null) {
        break missingId;
      }

      id = R.id.zoom_ratio;
      AppCompatTextView zoomRatio = rootView.findViewById(id);
      if (zoomRatio == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order; most share the type
      // AppCompatTextView, so a swapped pair would still compile.
      return new StatsBinding(rootView, broadcastTime, connectionName, connectionName1,
          connectionName2, connectionStatus, connectionStatus1, connectionStatus2, fps,
          recIndicator, talkbackIndicator, zoomRatio);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
