/*
 * Provides an audio settings screen that fits its choices to the device's AAC encoder. On API 21
 * and later it reads the supported sample rates and the maximum input channel count from the codec
 * picked by SettingsUtils.selectCodec. It then rebuilds the sample-rate and channel lists,
 * resetting any stored value the device can't use. The Bluetooth switch changes which
 * source-related lists are enabled. Changing radio mode shows a restart notice that, when
 * dismissed, rewrites two stored settings and quits the app.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.SettingsUtils;

public final class PreferenceFragmentAudio extends PreferenceFragmentBase {

    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    /**
     * These defaults apply where capabilities are not queried, below API 21: 44100 Hz only and a
     * single input channel.
     */
    private int[] mSupportedSampleRates = {44100};
    private int mMaxInputChannelCount = 1;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_audio, rootKey);

        Context ctx = getCtx();
        if(ctx == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo codecInfo = SettingsUtils.selectCodec(AUDIO_MIME_TYPE);
            MediaCodecInfo.AudioCapabilities audioCapabilities =
                    codecInfo.getCapabilitiesForType(AUDIO_MIME_TYPE).getAudioCapabilities();
            mSupportedSampleRates = audioCapabilities.getSupportedSampleRates();
            mMaxInputChannelCount = audioCapabilities.getMaxInputChannelCount();
        }

        // Below API 18 the radio mode switch is hidden.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SwitchPreference radioSrc = (SwitchPreference) findPreference(getString(R.string.radio_mode_key));
            if (radioSrc != null) {
                radioSrc.setVisible(false);
            }
        }

        // Both calls run after the capability query so they see the device's values rather than
        // the defaults.
        initSampleRate();
        initChannelCount();

        updateSummary(getString(R.string.pref_audio_bitrate_key));

        setBluetooth(SettingsUtils.useBluetooth(ctx), ctx);
    }

    /**
     * With no reported rates, the list keeps its resource entries. Otherwise entries and values
     * both become the rates as text. For example, rates {8000, 48000} with 44100 stored: 44100 is
     * not found, so the value falls back to 8000.
     */
    private void initSampleRate() {
        ListPreference lp = (ListPreference) findPreference(getString(R.string.sample_rate_key));
        if(lp == null)
            return;
        if(mSupportedSampleRates == null || mSupportedSampleRates.length == 0) {
            lp.setSummary(lp.getEntry());
            return;
        }

        String[] values = new String[mSupportedSampleRates.length];
        String[] entries = new String[mSupportedSampleRates.length];
        boolean found = false;
        String curValue = lp.getValue();
        for (int i = 0; i < mSupportedSampleRates.length; i++) {
            entries[i] = Integer.toString(mSupportedSampleRates[i]);
            values[i] = Integer.toString(mSupportedSampleRates[i]);
            if(values[i].equals(curValue))
                found = true;
        }
        lp.setEntries(entries);
        lp.setEntryValues(values);
        // Entries equal values here, so the first entry is also a valid stored value.
        if(!found)
            lp.setValue(entries[0]);

        lp.setSummary(lp.getEntry());
    }

    private void initChannelCount() {
        ListPreference lp = (ListPreference) findPreference(getString(R.string.channel_count_key));
        if(lp == null)
            return;

        String[] values = null;
        String[] entries = null;
        // Stereo is offered only when the encoder accepts more than one input channel. A stored
        // "2" on a mono-only device is not found and falls back to "1".
        if (mMaxInputChannelCount > 1) {
            entries = new String[]{getString(R.string.mono), getString(R.string.stereo)};
            values = new String[]{"1", "2"};
        } else {
            entries = new String[]{getString(R.string.mono)};
            values = new String[]{"1"};
        }

        boolean found = false;
        String curValue = lp.getValue();
        for(String val : values) {
            if(val.equals(curValue)) {
                found = true;
                break;
            }
        }

        lp.setEntries(entries);
        lp.setEntryValues(values);
        if(!found)
            lp.setValue(values[0]);
        lp.setSummary(lp.getEntry());
    }

    @Override
    protected void updateSummary(String key) {
        // The two source keys skip the base summary update, so their summaries are not replaced
        // with the selected entry.
        if(getString(R.string.pref_audio_src_key).equals(key) ||
                getString(R.string.bluetooth_src_key).equals(key))
            return;
        super.updateSummary(key);
    }

    /**
     * Turning Bluetooth on disables channel count, sample rate and the regular source list, and
     * enables only the Bluetooth source list. Nothing changes if any of the four preferences is
     * missing.
     */
    private void setBluetooth(boolean on, Context context) {
        ListPreference chCount = (ListPreference) findPreference(context.getString(R.string.channel_count_key));
        ListPreference sampleRate = (ListPreference) findPreference(context.getString(R.string.sample_rate_key));
        ListPreference pref_audio_src = (ListPreference) findPreference(context.getString(R.string.pref_audio_src_key));
        ListPreference bluetooth_src = (ListPreference) findPreference(context.getString(R.string.bluetooth_src_key));
        if(chCount == null || sampleRate == null || pref_audio_src == null || bluetooth_src == null)
            return;

        chCount.setEnabled(!on);
        sampleRate.setEnabled(!on);
        pref_audio_src.setEnabled(!on);
        bluetooth_src.setEnabled(on);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base call refreshes the changed key's summary first, then the two special keys are
        // handled here.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        Context ctx = getCtx();
        if(ctx == null)
            return;

        if(ctx.getString(R.string.bluetooth_key).equals(key)) {
            boolean useBluetooth = SettingsUtils.useBluetooth(ctx);
            setBluetooth(useBluetooth, ctx);
            if (useBluetooth)
                showDialog(R.string.bluetooth_help_title, R.string.bluetooth_help);
        } else if(ctx.getString(R.string.radio_mode_key).equals(key)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.devopts_restart_title)
                    .setMessage(R.string.radio_mode_restart_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .setOnDismissListener(dialogInterface -> {
                        // The foreground service flag is set and the USB camera key removed.
                        // commit writes synchronously before quitApp finishes the activity.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                .putBoolean(ctx.getString(R.string.pref_foreground_service_key), true)
                                .remove(ctx.getString(R.string.usb_camera_key))
                                .commit();
                        quitApp();
                    });
            showDialog(builder);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_audio;
    }

}
