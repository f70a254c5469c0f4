package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * A connection row: a tap toggles it, a long click opens it in the editor.
 */
public class ConnectionPreference extends CheckBoxPreference {
    private final OnEntryClickListener mListener;

    public ConnectionPreference(Context context, OnEntryClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(view -> {
            mListener.onEntryLongClick(getKey());
            return true;
        });
    }
}
