/*
 * Inflates the top-level settings list from XML and, below API 18 (JELLY_BEAN_MR2), hides the
 * entry that leads to the recording settings.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;

import com.dorsara.ethere_broadcaster.R;

public final class PreferenceFragmentRoot extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_root, rootKey);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Preference recordPreference = findPreference(getString(R.string.record_fragment_key));
            if (null != recordPreference) {
                recordPreference.setVisible(false);
            }
        }
    }
}
