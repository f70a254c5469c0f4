/*
 * Drives the settings screen under Robolectric, reaching each preference page the way a user does
 * and checking what each page lists, stores and shows. Every test first calls start() or open().
 * These build a fresh SettingsActivity and then idle the main looper, so posted fragment work and
 * dialogs have run before page() looks up the fragment in R.id.settings. pref(), click() and
 * pick() resolve preferences by string-resource key on whichever page is current, so they only
 * work after the target page has been opened. Assertions read both the widgets and the default
 * SharedPreferences, which some tests seed before starting.
 */
package com.dorsara.ethere_broadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.ethere_broadcaster.preference.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Page classes in root-list order: entry i on the root screen, and child 2*i of the side panel
     * on large screens, must open PAGES[i].
     */
    private static final Class<?>[] PAGES = {PreferenceFragmentConnection.class, PreferenceFragmentIncomingConnection.class,
            PreferenceFragmentVideo.class, PreferenceFragmentAudio.class, PreferenceFragmentRecord.class,
            PreferenceFragmentDevOptions.class, PreferenceFragmentSupport.class};
    /**
     * Kept so a test can pause and resume the activity around a delivered result.
     */
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mActivity;
    /**
     * Default shared preferences: the same store the pages write to, so tests read back stored
     * values and can seed values before start().
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // Called before any activity is built, so whatever device state it prepares is in place
        // when the pages first build their lists.
        Phone.setUp();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start() {
        // setup() runs create, start and resume; the idle() after it flushes work posted to the
        // main looper, so page() sees a settled fragment.
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    private PreferenceFragmentCompat page() {
        // Returns whichever fragment fills the settings container now; it changes after each
        // navigation, so callers look it up again instead of keeping an old result.
        return (PreferenceFragmentCompat) mActivity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Clicks root entry number header, so constants such as SettingsActivity.VIDEO double as
     * positions on the root screen.
     */
    private PreferenceFragmentCompat open(int header) {
        start();
        click(page().getPreferenceScreen().getPreference(header));
        return page();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(int key) {
        // Unchecked cast, so the caller picks the type; the lookup is by the resource string and
        // returns null if the key is not on the current page.
        return (T) page().findPreference(s(key));
    }

    private void click(Preference p) {
        p.performClick();
        idle();
    }

    /**
     * Opens the list dialog and clicks the row at the value's index, as a user would; a value not
     * in the list gives index -1.
     */
    private void pick(int key, String value) {
        ListPreference p = pref(key);
        click(p);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        idle();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Pages that need a restart are expected to finish the activity with RESULT_QUIT.
     */
    private void assertQuit() {
        assertEquals(SettingsActivity.RESULT_QUIT, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    /**
     * Turns varargs into an array for assertArrayEquals against getEntries().
     */
    private static CharSequence[] cs(CharSequence... items) {
        return items;
    }

    /**
     * Registers an extra back-facing camera with the shadow camera manager; callers do this before
     * start() so the pages see it when they build their lists.
     */
    private void addBackCamera(String id) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class)).addCamera(id, cc);
    }

    @Test
    public void onePaneListOpensEachPageAndGoesBack() {
        start();
        // Even pages go back through the toolbar home item and odd pages through the back key, so
        // both routes back to the root list are covered.
        for (int i = 0; i < PAGES.length; i++) {
            click(page().getPreferenceScreen().getPreference(i));
            assertEquals(PAGES[i], page().getClass());
            if (i % 2 == 0) {
                shadowOf(mActivity).clickMenuItem(android.R.id.home);
            } else {
                mActivity.onBackPressed();
            }
            idle();
            assertEquals(PreferenceFragmentRoot.class, page().getClass());
        }
        // Back from the root list closes the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesSidePanelOpensEachPageAndGoesBack() {
        // With this third camera the sub-camera entry used at the end is clickable; the video test
        // without it finds that entry hidden.
        addBackCamera("2");
        start();
        // On a large screen the first page is shown at once instead of the root list.
        assertEquals(PreferenceFragmentConnection.class, page().getClass());
        ViewGroup panel = mActivity.findViewById(R.id.navigation_list);
        // The panel holds two children per page, so the entry for page i is child 2*i.
        assertEquals(2 * PAGES.length, panel.getChildCount());
        // Walking from the last page back to the first, each click replaces the shown page rather
        // than stacking it, so the back stack stays at one entry.
        for (int i = PAGES.length - 1; i >= 0; i--) {
            panel.getChildAt(2 * i).performClick();
            idle();
            assertEquals(PAGES[i], page().getClass());
            assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        }
        panel.getChildAt(2 * SettingsActivity.VIDEO).performClick();
        idle();
        click(pref(R.string.sub_camera_select_fragment_key));
        assertEquals(PreferenceFragmentCameraSelect.class, page().getClass());
        // Home from a nested page returns to its parent page without finishing; only the following
        // back press closes the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(PreferenceFragmentVideo.class, page().getClass());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void videoPageListsCamerasSizesRatesAndProfiles() {
        // Adds an HEVC encoder with Main profile, so switching the codec below finds a second
        // profile list to show.
        ShadowMediaCodecList.addCodec(Phone.encoder("c2.test.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC,
                CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41));
        open(SettingsActivity.VIDEO);
        ListPreference cam = pref(R.string.cam_key);
        // Camera entries are formatted from facing text and id, and the first one is the default
        // summary.
        assertArrayEquals(cs(s(R.string.camera_back, "0"), s(R.string.camera_front, "1")), cam.getEntries());
        assertEquals(s(R.string.camera_back, "0"), cam.getSummary());
        // Hidden in this two-camera setup.
        assertFalse(pref(R.string.sub_camera_select_fragment_key).isVisible());
        assertArrayEquals(cs("1920x1080", "1280x720", "640x480"), ((ListPreference) pref(R.string.video_size_key)).getEntries());
        // Index 0 is no range, 1 a variable 15-30 range and 2 a fixed 30 range; picking value "2"
        // below also stores its minimum, 30, under the separate fps_range_min key.
        assertArrayEquals(cs(s(R.string.fps_range_none), s(R.string.fps_range_variable, 15, 30), s(R.string.fps_range_fixed, 30)),
                ((ListPreference) pref(R.string.fps_range_key)).getEntries());
        pick(R.string.cam_key, "1");
        pick(R.string.fps_range_key, "2");
        assertEquals("1", mPrefs.getString(s(R.string.cam_key), null));
        assertEquals(30, mPrefs.getInt(s(R.string.fps_range_min_key), 0));
        assertEquals(s(R.string.fps_range_fixed, 30), pref(R.string.fps_range_key).getSummary());

        ListPreference avc = pref(R.string.avc_codec_profile_key);
        ListPreference hevcProfile = pref(R.string.hevc_codec_profile_key);
        // Only the profile list of the current codec is visible; AVC starts selected, and its list
        // is disabled although it offers High.
        assertTrue(avc.isVisible() && !hevcProfile.isVisible());
        assertArrayEquals(cs(s(R.string.option_none), "High"), avc.getEntries());
        assertFalse(avc.isEnabled());
        // Exposure compensation offered in steps of 0.5 from -1.5 to 1.5.
        assertArrayEquals(cs("-1.5", "-1", "-0.5", "0", "0.5", "1", "1.5"),
                ((ListPreference) pref(R.string.pref_exposure_compensation_key)).getEntries());
        pick(R.string.video_codec_key, MediaFormat.MIMETYPE_VIDEO_HEVC);
        assertTrue(!avc.isVisible() && hevcProfile.isVisible());
        assertArrayEquals(cs(s(R.string.option_none), "Main"), hevcProfile.getEntries());

        // The bitrate summary starts at 2000 kbps; setText updates both summaries without any
        // dialog.
        assertEquals(s(R.string.kbps, "2000"), pref(R.string.bitrate_key).getSummary());
        ((EditTextPreference) pref(R.string.bitrate_key)).setText("3500");
        ((EditTextPreference) pref(R.string.key_frame_interval_key)).setText("4");
        assertEquals(s(R.string.kbps, "3500"), pref(R.string.bitrate_key).getSummary());
        assertEquals(s(R.string.second, "4"), pref(R.string.key_frame_interval_key).getSummary());
        // Adaptive FPS stays disabled until an adaptive bitrate mode is picked; mode 1 enables it
        // and shows that mode's info as summary.
        assertFalse(pref(R.string.adaptive_fps_key).isEnabled());
        pick(R.string.adaptive_bitrate_key, "1");
        assertTrue(pref(R.string.adaptive_fps_key).isEnabled());
        assertEquals(s(R.string.adaptive_bitrate_mode1_info), pref(R.string.adaptive_bitrate_key).getSummary());

        // Toggling the foreground service shows a restart notice, and dismissing it quits the
        // activity.
        click(pref(R.string.pref_foreground_service_key));
        assertEquals(s(R.string.service_restart_info), dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertQuit();
    }

    @Test
    public void subCameraPicksAreStoredAsJson() throws Exception {
        // Adds camera 2, so the select page offers ids 0, 1 and 2, each keyed by its JSON object.
        addBackCamera("2");
        open(SettingsActivity.VIDEO);
        click(pref(R.string.sub_camera_select_fragment_key));
        assertEquals(PreferenceFragmentCameraSelect.class, page().getClass());
        click(page().findPreference("{\"id\":\"2\"}"));
        click(page().findPreference("{\"id\":\"1\"}"));
        // After leaving the page the stored array follows click order: 2, then 1.
        mActivity.onBackPressed();
        idle();
        assertEquals("[{\"id\":\"2\"},{\"id\":\"1\"}]", mPrefs.getString(s(R.string.sub_cameras_list_key), null));
        click(pref(R.string.sub_camera_select_fragment_key));
        // Reopened, the checkboxes reflect the stored list.
        CheckBoxPreference zero = page().findPreference("{\"id\":\"0\"}");
        CheckBoxPreference two = page().findPreference("{\"id\":\"2\"}");
        assertTrue(two.isChecked() && !zero.isChecked());
        // Unchecking both picks removes the key entirely rather than storing an empty array.
        click(two);
        click(page().findPreference("{\"id\":\"1\"}"));
        mActivity.onBackPressed();
        idle();
        assertNull(mPrefs.getString(s(R.string.sub_cameras_list_key), null));
    }

    @Test
    public void audioPageOffersTheEncodersRatesAndChannels() {
        open(SettingsActivity.AUDIO);
        ListPreference rate = pref(R.string.sample_rate_key);
        ListPreference channels = pref(R.string.channel_count_key);
        // Only 48000 is offered; it is written to preferences and shown as summary without the
        // user picking it.
        assertArrayEquals(cs("48000"), rate.getEntries());
        assertEquals("48000", mPrefs.getString(s(R.string.sample_rate_key), null));
        assertEquals("48000", rate.getSummary());
        assertArrayEquals(cs(s(R.string.mono), s(R.string.stereo)), channels.getEntries());
        // Turning Bluetooth on disables rate and channels and enables the Bluetooth source choice.
        click(pref(R.string.bluetooth_key));
        assertFalse(rate.isEnabled() || channels.isEnabled());
        assertTrue(pref(R.string.bluetooth_src_key).isEnabled());
        // Radio mode shows a restart notice and also sets the foreground service preference before
        // quitting.
        click(pref(R.string.radio_mode_key));
        assertEquals(s(R.string.radio_mode_restart_info), dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(mPrefs.getBoolean(s(R.string.pref_foreground_service_key), false));
        assertQuit();
    }

    @Test
    public void recordPageSummariesFormatAndFolder() {
        open(SettingsActivity.RECORDING);
        EditTextPreference split = pref(R.string.record_duration_key);
        // The split-duration summary shows the off text while empty and the plain number once set.
        assertEquals(s(R.string.record_duration_off), split.getSummary());
        split.setText("15");
        assertEquals("15", split.getSummary());
        Preference quality = pref(R.string.pref_snapshot_quality_key);
        // Snapshot quality applies to JPEG only, so picking PNG hides it.
        pick(R.string.pref_snapshot_format_key, s(R.string.snapshot_png));
        assertFalse(quality.isVisible());
        pick(R.string.pref_snapshot_format_key, "jpeg");
        assertTrue(quality.isVisible());

        // The custom folder entry starts the document-tree picker for a result.
        click(pref(R.string.pref_custom_dir_key));
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARec");
        // The result arrives while paused, as on return from the picker; after resume the tree URI
        // is stored, the SAF switch is on and the URI is the summary.
        mController.pause();
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        mController.resume();
        idle();
        assertEquals(tree.toString(), mPrefs.getString(s(R.string.saf_uri_key), null));
        assertTrue(((SwitchPreference) pref(R.string.use_saf_key)).isChecked());
        assertEquals(tree.toString(), pref(R.string.pref_custom_dir_key).getSummary());
    }

    @Test
    public void advancedPageDeveloperSwitchAndCameraApiWarning() {
        // A saved camera id that switching the camera API should clear.
        mPrefs.edit().putString(s(R.string.cam_key), "1").commit();
        open(SettingsActivity.ADV_OPTIONS);
        // Until developer options are on, their items are disabled while foreground service and
        // idle timeout are enabled; turning them on flips both groups.
        assertFalse(pref(R.string.pref_opengl_key).isEnabled() || pref(R.string.max_buffer_items_key).isEnabled());
        assertTrue(pref(R.string.pref_foreground_service_key).isEnabled() && pref(R.string.idle_timeout_key).isEnabled());
        click(pref(R.string.pref_devopts_key));
        assertTrue(pref(R.string.pref_opengl_key).isEnabled() && pref(R.string.pref_horizon_key).isEnabled());
        assertFalse(pref(R.string.pref_foreground_service_key).isEnabled() || pref(R.string.idle_timeout_key).isEnabled());
        assertEquals(s(R.string.disable_devoptions), pref(R.string.usb_camera_key).getSummary());
        // Turning developer options on also shows a restart notice.
        assertEquals(s(R.string.devopts_restart_info), dialogText(android.R.id.message));

        // Picking the older camera API shows a warning, stores the choice and removes the saved
        // camera id.
        pick(R.string.camera_api_key, "camera");
        assertEquals(s(R.string.camera_api_warning), dialogText(android.R.id.message));
        assertEquals("camera", mPrefs.getString(s(R.string.camera_api_key), null));
        assertNull(mPrefs.getString(s(R.string.cam_key), null));
        click(pref(R.string.pref_devopts_help_key));
        assertEquals(s(R.string.devopts_help), dialogText(android.R.id.message));
    }

    @Test
    public void helpShowsAboutAndResetQuits() {
        // Seeded so the reset below has a value to remove.
        mPrefs.edit().putString(s(R.string.bitrate_key), "5000").commit();
        open(SettingsActivity.HELP);
        click(pref(R.string.docs_key));
        assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
        // Diagnostics go through a wrapper intent whose EXTRA_INTENT holds the mail; its text
        // includes the video size.
        click(pref(R.string.send_diagnostics_key));
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1920x1080"));
        click(pref(R.string.about_us_key));
        // The version line is formatted from the version name and code.
        assertEquals(s(R.string.version, "1.1.5", 138), dialogText(R.id.version));
        // Confirming the reset empties every preference, the seeded bitrate included, and quits.
        click(pref(R.string.reset_app_settings_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mPrefs.getAll().isEmpty());
        assertQuit();
    }
}
