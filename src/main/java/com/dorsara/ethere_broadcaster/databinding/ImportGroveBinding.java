/*
 * Gives typed access to the import_grove layout: a LinearLayout root holding an editable URL field
 * and a text view. Both inflate overloads build the view tree without attaching it, add it to a
 * parent only on request, and then pass it to bind. bind looks up each required child by id and
 * either returns a complete binding or throws a NullPointerException naming the first id it could
 * not find.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ImportGroveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editUrl;

  @NonNull
  public final TextView textAbout;

  private ImportGroveBinding(@NonNull LinearLayout rootView, @NonNull EditText editUrl,
      @NonNull TextView textAbout) {
    this.rootView = rootView;
    this.editUrl = editUrl;
    this.textAbout = textAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportGroveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportGroveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still applies the parent's layout params without adding the view; the add
    // happens explicitly below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.import_grove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportGroveBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still holds the id that failed, e.g.
    // R.id.textAbout when only the text view is absent.
    missingId: {
      id = R.id.editUrl;
      EditText editUrl = rootView.findViewById(id);
      if (editUrl == null) {
        break missingId;
      }

      id = R.id.textAbout;
      TextView textAbout = rootView.findViewById(id);
      if (textAbout == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ImportGroveBinding((LinearLayout) rootView, editUrl, textAbout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
