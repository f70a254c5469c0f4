/*
 * Builds the help and support screen. Four entries get click handlers: one opens the documentation
 * link, one sends camera diagnostics, one confirms and then wipes all default shared preferences
 * and quits, and one shows an about dialog with the build version and a clickable promo text. If
 * any of the four preferences is missing from the XML, no handler is attached.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dorsara.ethere_broadcaster.BuildConfig;
import com.dorsara.ethere_broadcaster.R;

public final class PreferenceFragmentSupport extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_support, rootKey);

        Preference docs = findPreference(getString(R.string.docs_key));
        Preference send_diagnostics = findPreference(getString(R.string.send_diagnostics_key));
        Preference reset_app_settings = findPreference(getString(R.string.reset_app_settings_key));
        Preference about_us = findPreference(getString(R.string.about_us_key));

        if ((docs == null) || (send_diagnostics == null) || (reset_app_settings == null) || (about_us == null)) return;

        docs.setOnPreferenceClickListener(preference -> {
            openLink(R.string.docs_link);
            return true;
        });

        send_diagnostics.setOnPreferenceClickListener(preference -> {
            sendCameraInfo();
            return true;
        });

        reset_app_settings.setOnPreferenceClickListener(preference -> {
            final Context ctx = getCtx();
            showDialog(new AlertDialog.Builder(ctx)
                    .setTitle(R.string.reset_app_settings)
                    .setMessage(R.string.reset_app_settings_info)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // commit() writes synchronously, so the cleared preferences are stored
                        // before quitApp runs; apply() would write in the background.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
                        quitApp();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true));
            return true;
        });

        about_us.setOnPreferenceClickListener(preference -> {
            showAboutDialog();
            return true;
        });
    }

    private void showAboutDialog() {
        Context ctx = getCtx();
        if (ctx == null) return;
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root is passed because the dialog provides the parent for this view.
        final View view = inflater.inflate(R.layout.about_us, null);
        final TextView version = view.findViewById(R.id.version);
        // The version name and build number come from the build, not from the installed package.
        version.setText(String.format(getString(R.string.version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        final TextView promo = view.findViewById(R.id.promo);
        // Without LinkMovementMethod, links in the promo text would display but not respond to
        // taps.
        promo.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_help_and_support;
    }
}
