/*
 * Builds the settings navigation panel: one clickable row for each entry in
 * SettingsActivity.HEADERS, each followed by a separator and labelled from HEADERS_MAP by the same
 * index. A click passes that index to SettingsActivity.goTo, so a row's position is the screen
 * number it opens.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorsara.ethere_broadcaster.R;

public class SettingNavPanelFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.settings_nav_panel_view, container, false);

        LinearLayout navigationList = result.findViewById(R.id.navigation_list);

        for (int i = 0; i < SettingsActivity.HEADERS.length; i++) {
            View item = inflater.inflate(R.layout.settings_nav_panel_item, navigationList, false);
            // Copies the loop index into a final local so each click listener keeps its own row
            // number.
            final int screenId = i;
            item.setOnClickListener(v -> { onItemClick(screenId); });
            ((TextView)item.findViewById(R.id.navigation_item_text)).setText(SettingsActivity.HEADERS_MAP.get(i));
            navigationList.addView(item);
            View separator = inflater.inflate(R.layout.settings_nav_panel_separator, navigationList, false);
            navigationList.addView(separator);
        }

        return result;
    }

    private void onItemClick(int screenId) {
        FragmentActivity activity = getActivity();
        // Clicks do nothing when the fragment is detached or hosted by another activity.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity)activity).goTo(screenId);
        }
    }
}
