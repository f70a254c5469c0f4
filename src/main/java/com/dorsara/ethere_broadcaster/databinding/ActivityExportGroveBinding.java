/*
 * Wraps the activity_export_grove layout, whose root is a ConstraintLayout, and exposes its two
 * buttons, list, text view and image view as final fields. inflate builds the tree and forwards it
 * to bind, and bind can also be called on a tree inflated elsewhere. bind resolves the five ids in
 * a fixed order and either returns a complete instance or throws, so a caller never receives a
 * binding with a null field.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dorsara.ethere_broadcaster.R;

public final class ActivityExportGroveBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnMark;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final ListView itemsTable;

  @NonNull
  public final TextView linkText;

  @NonNull
  public final ImageView qrImage;

  private ActivityExportGroveBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnMark,
      @NonNull Button btnShare, @NonNull ListView itemsTable, @NonNull TextView linkText,
      @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.btnMark = btnMark;
    this.btnShare = btnShare;
    this.itemsTable = itemsTable;
    this.linkText = linkText;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so addView below is the only attach step. With
    // attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_export_grove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportGroveBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Lookups run btnMark, btnShare, itemsTable, linkText, qrImage. If, for example, both
      // itemsTable and qrImage are absent, only items_table is reported, because the first miss
      // ends the block.
      id = R.id.btn_mark;
      Button btnMark = rootView.findViewById(id);
      if (btnMark == null) {
        break missingId;
      }

      id = R.id.btn_share;
      Button btnShare = rootView.findViewById(id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.items_table;
      ListView itemsTable = rootView.findViewById(id);
      if (itemsTable == null) {
        break missingId;
      }

      id = R.id.link_text;
      TextView linkText = rootView.findViewById(id);
      if (linkText == null) {
        break missingId;
      }

      id = R.id.qr_image;
      ImageView qrImage = rootView.findViewById(id);
      if (qrImage == null) {
        break missingId;
      }

      return new ActivityExportGroveBinding((ConstraintLayout) rootView, btnMark, btnShare,
          itemsTable, linkText, qrImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
