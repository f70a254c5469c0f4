/*
 * Exercises the connection lists, editors, wizards and export/import screens of the settings
 * activity against an ObjectBox store under Robolectric. Each test seeds Connection or
 * IncomingConnection rows through box or inBox, opens SettingsActivity on a root key and drives
 * preferences by key; a row's key is its numeric id, as key() builds it. Activities started from
 * settings are only recorded: started() takes the next started intent, checks its class and builds
 * that activity by hand. Results are checked directly in the boxes, and tearDown closes the store
 * after every test.
 */
package com.dorsara.ethere_broadcaster.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorsara.ethere_broadcaster.AppTestRunner;
import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.IncomingConnection;
import com.dorsara.ethere_broadcaster.LarixApplication;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.databinding.WizardBinding;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.objectbox.Box;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ConnectionsTest {
    private Context ctx;
    private Box<Connection> box;
    private Box<IncomingConnection> inBox;
    /**
     * The current test's settings activity, set by open() or directly; started(), page(), edit()
     * and back() all read it, so one of those must run first.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Fetched again in every setUp because tearDown closes the store after each test.
        box = ObjectBox.get().boxFor(Connection.class);
        inBox = ObjectBox.get().boxFor(IncomingConnection.class);
    }

    @After
    public void tearDown() {
        ObjectBox.get().close();
    }

    // At most three active; the fourth box is disabled until one is unchecked; long press edits.
    @Test
    public void listActivatesUpToThreeAndLongPressOpensEditor() {
        // Four inactive connections; their preference keys are their ids.
        Connection[] c = {add("a"), add("b"), add("c"), add("d")};
        open("connections_fragment");
        click(key(c[0]));
        click(key(c[1]));
        click(key(c[2]));
        // With three active the fourth box is disabled, and clicking it changes nothing in the
        // store.
        assertFalse(pref(key(c[3])).isEnabled());
        click(key(c[3]));
        assertFalse(box.get(c[3].id).active);
        assertEquals(3, box.getAll().stream().filter(x -> x.active).count());
        click(key(c[0]));
        assertFalse(box.get(c[0].id).active);
        assertTrue(pref(key(c[3])).isEnabled());
        // A long press, not a click, opens the editor, filled with the row's name.
        longPress(key(c[1]));
        assertTrue(page() instanceof PreferenceFragmentConnectionEditor);
        assertEquals("b", ((EditTextPreference) pref("name")).getText());
    }

    // The wizard refuses a too-short SRT passphrase, then saves an inactive connection shown on the list.
    @Test
    public void wizardRefusesShortPassphraseThenSaves() {
        open("connections_fragment");
        click("add_connection");
        ConnectionWizard w = started(ConnectionWizard.class);
        // Uses the wizard's view binding field to fill its fields and press save.
        WizardBinding b = w.mBinding;
        b.connName.setText("Cam");
        b.connUri.setText("srt://127.0.0.1:9000");
        // A five-character passphrase is refused with an error on its wrapper and nothing saved;
        // ten characters pass.
        b.connPassphrase.setText("short");
        b.saveButton.performClick();
        assertEquals(ctx.getString(R.string.passphrase_too_short), String.valueOf(b.passphraseWrapper.getError()));
        assertEquals(0, box.count());
        b.connPassphrase.setText("0123456789");
        b.saveButton.performClick();
        // Saving finishes the wizard and stores the connection inactive.
        assertTrue(w.isFinishing());
        Connection c = box.getAll().get(0);
        assertEquals("srt://127.0.0.1:9000", c.url);
        assertEquals("0123456789", c.passphrase);
        assertFalse(c.active);
        // After a pause and resume the list shows the new row under its id key.
        settings.pause().resume();
        assertEquals("Cam", pref(key(c)).getTitle().toString());
    }

    // On an extra-large screen the talkback list's add opens the tablet holder, which stores an IncomingConnection.
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletTalkbackWizardStoresIncomingConnection() {
        // Built directly because on an xlarge screen pages are reached through the side panel, two
        // children per page, not through a root key.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((ViewGroup) settings.get().findViewById(R.id.navigation_list)).getChildAt(2 * SettingsActivity.TALKBACK).performClick();
        idle();
        assertTrue(page() instanceof PreferenceFragmentIncomingConnection);
        click("add_connection");
        // On this screen size add starts the tablet holder; it is assigned to a ConnectionWizard,
        // so it extends that class.
        ConnectionWizard w = started(ConnectionWizardTabletHolder.class);
        w.mBinding.connName.setText("Back");
        w.mBinding.connUri.setText("sldp://127.0.0.2/live");
        w.mBinding.saveButton.performClick();
        assertTrue(w.isFinishing());
        // The row goes to the incoming box only; no outgoing connection is stored.
        assertEquals(0, box.count());
        assertEquals("sldp://127.0.0.2/live", inBox.getAll().get(0).url);
    }

    // The editor's rules for name, passphrase, maxbw and latency; delete after confirmation.
    @Test
    public void editorRulesAndDelete() {
        Connection c = add("a", "srt://127.0.0.1:9000");
        open("connections_fragment");
        longPress(key(c));
        // A blank name is ignored, keeping "a".
        edit("name", "  ");
        assertEquals("a", box.get(c.id).name);
        edit("name", "Cam");
        assertEquals("Cam", box.get(c.id).name);
        // Too short or too long passphrases only turn the summary into an error; the stored
        // passphrase stays null until ten characters are given.
        edit("passphrase", "short");
        assertEquals(ctx.getString(R.string.passphrase_too_short), summary("passphrase"));
        edit("passphrase", "x".repeat(80));
        assertEquals(ctx.getString(R.string.passphrase_too_long), summary("passphrase"));
        assertNull(box.get(c.id).passphrase);
        edit("passphrase", "0123456789");
        assertEquals("0123456789", box.get(c.id).passphrase);
        // -1 shows the infinite summary, other negatives such as -5 end up as 0, and 5000 is kept.
        edit("maxbw", "-1");
        assertEquals(ctx.getString(R.string.srt_maxbw_infinite), summary("maxbw"));
        edit("maxbw", "-5");
        assertEquals(0, box.get(c.id).maxbw);
        edit("maxbw", "5000");
        assertEquals(5000, box.get(c.id).maxbw);
        edit("latency", "250");
        assertEquals(250, box.get(c.id).latency);
        // An empty latency stores 0 and shows the default text.
        edit("latency", "");
        assertEquals(0, box.get(c.id).latency);
        assertEquals(ctx.getString(R.string.use_default), summary("latency"));
        // Delete asks first; after the positive button the row is gone and the page returns to the
        // connection list.
        click("delete");
        positive();
        assertEquals(0, box.count());
        assertTrue(page() instanceof PreferenceFragmentConnection);
    }

    // URLs through parseUrl in the editor: every outgoing scheme accepted, each error refused with its message.
    @Test
    public void editorUrlRules() {
        Connection c = add("a", "rtmp://h/app");
        open("connections_fragment");
        longPress(key(c));
        // Each outgoing scheme is accepted and stored; the loop ends on the starting URL.
        for (String url : new String[]{"rtmps://h/app", "rtsp://h:554/s", "rtsps://h/s", "srt://h:9000", "rist://h:5000", "rtmp://h/app"}) {
            edit("url", url);
            assertEquals(url, box.get(c.id).url);
        }
        edit("url", "");
        // Pairs of refused URL and required summary: wrong scheme (http, or sldp, which the
        // talkback editor accepts), no host, no port for srt and rist, and a space in the path.
        String[][] bad = {{"http://h/x", ctx.getString(R.string.url_error_scheme)},
                {"sldp://h/live", ctx.getString(R.string.url_error_scheme)},
                {"rtmp:///app", ctx.getString(R.string.url_error_host)},
                {"srt://h", ctx.getString(R.string.url_error_port)},
                {"rist://h", ctx.getString(R.string.url_error_port)},
                {"rtmp://h/a b", ctx.getString(R.string.url_error_invalid)}};
        for (String[] b : bad) {
            edit("url", b[0]);
            assertEquals(b[0], b[1], summary("url"));
        }
        // Neither the empty URL nor any refused one replaced the stored value.
        assertEquals("rtmp://h/app", box.get(c.id).url);
    }

    // The manager lists, adds through the wizard, edits, and deletes the marked connections at once.
    @Test
    public void managerListsAddsAndDeletesSeveral() {
        Connection[] c = {add("a"), add("b"), add("c")};
        open("connections_fragment");
        // The manager entry is found by title, not by key.
        titled(R.string.pref_connection_manager_title).performClick();
        idle();
        assertTrue(page() instanceof PreferenceFragmentConnectionManager);
        assertEquals("b", pref(key(c[1])).getTitle().toString());
        click("add_connection");
        // The wizard intent is only checked, not run; its incoming_connection extra is false for
        // outgoing rows.
        Intent wizard = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ConnectionWizard.class.getName(), wizard.getComponent().getClassName());
        assertFalse(wizard.getBooleanExtra("incoming_connection", true));
        // In the manager, a plain click on a row opens its editor.
        click(key(c[1]));
        assertEquals("b", ((EditTextPreference) pref("name")).getText());
        back();
        // Deletes the first and third rows together, leaving only b, and the list drops the
        // deleted rows.
        deleteSeveral(c[0], c[2]);
        assertEquals(1, box.count());
        assertNotNull(box.get(c[1].id));
        assertNull(pref(key(c[0])));
    }

    // Talkback list with one active, the editor's buffering range 500..3000 and talkback URLs, delete-multiple.
    @Test
    public void talkbackOneActiveBufferingAndDelete() {
        IncomingConnection a = addIn("a", "srt://h:9000");
        IncomingConnection b = addIn("b", "sldp://h/live");
        open("talkback_fragment");
        // Only one incoming connection may be active: with a active, b is disabled and clicking it
        // is ignored.
        click(key(a));
        assertTrue(inBox.get(a.id).active);
        assertFalse(pref(key(b)).isEnabled());
        click(key(b));
        assertFalse(inBox.get(b.id).active);
        longPress(key(b));
        // Both 499 and 3001 lie outside 500..3000 and are refused, so b keeps 1000; 3000 is
        // accepted as the upper bound.
        edit("buffering", "499");
        edit("buffering", "3001");
        assertEquals(1000, inBox.get(b.id).buffering);
        edit("buffering", "3000");
        assertEquals(3000, inBox.get(b.id).buffering);
        // Talkback URLs refuse rtmp with their own message and accept sldps.
        edit("url", "rtmp://h/app");
        assertEquals(ctx.getString(R.string.url_error_scheme_talkback), summary("url"));
        edit("url", "sldps://h/live");
        assertEquals("sldps://h/live", inBox.get(b.id).url);
        back();
        titled(R.string.pref_connection_manager_title).performClick();
        idle();
        // deleteSeveral and key() take Connection, so IncomingConnection extends it.
        deleteSeveral(a);
        assertEquals(1, inBox.count());
        assertNotNull(inBox.get(b.id));
    }

    // The export link holds the video settings and the marked connection, its QR code reads back the link; share and copy.
    @Test
    public void exportLinkWithQrShareAndCopy() throws Exception {
        // export() leaves one marked connection, Cam, with a passphrase and bitrate 3000, and has
        // already clicked the link once.
        ExportGroveActivity e = export();
        String link = ((TextView) e.findViewById(R.id.link_text)).getText().toString();
        Uri uri = Uri.parse(link);
        // The link carries the connection name and each setting under its preference key.
        assertEquals("ethere_broadcaster", uri.getScheme());
        assertEquals("Cam", uri.getQueryParameter("conn_name"));
        assertEquals("3000", uri.getQueryParameter(ctx.getString(R.string.bitrate_key)));
        // Reads the QR bitmap's pixels and decodes them with ZXing; PURE_BARCODE fits an image
        // holding only the code, and the decoded text must equal the link.
        Bitmap qr = ((BitmapDrawable) ((ImageView) e.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource src = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px);
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        // The link click inside export() copied it to the clipboard.
        assertEquals(link, ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        e.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the chooser covers the export screen; a layout pass there resumes nothing
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(e);
        // Halving the image forces a layout pass while paused; the application must then report no
        // current activity.
        View qrImage = e.findViewById(R.id.qr_image);
        qrImage.layout(0, 0, qrImage.getWidth() / 2, qrImage.getHeight() / 2);
        assertNull(((LarixApplication) ctx).getCurrentActivity());
    }

    // The copied link, taken from the clipboard and confirmed, brings back the connection and setting; another scheme fails.
    @Test
    public void importLinkFromClipboardAndRefuseOtherScheme() {
        // export() leaves the link on the clipboard; the store and preferences are then cleared so
        // the import has to restore them.
        export();
        box.removeAll();
        prefs().edit().clear().commit();
        click("import_grove");
        AlertDialog d = latest();
        // The import dialog is prefilled from the clipboard.
        assertTrue(((EditText) d.findViewById(R.id.editUrl)).getText().toString().startsWith("ethere_broadcaster://set/v1?"));
        // Two confirmations are needed: the URL dialog, then the one it opens.
        positive();
        positive();
        Connection c = box.getAll().get(0);
        assertEquals("Cam", c.name);
        assertEquals("0123456789", c.passphrase);
        // Imported connections arrive inactive.
        assertFalse(c.active);
        assertEquals("3000", prefs().getString(ctx.getString(R.string.bitrate_key), null));
        assertNotNull(pref(key(c)));
        // A link with another scheme fails with an error dialog and adds no connection.
        click("import_grove");
        ((EditText) latest().findViewById(R.id.editUrl)).setText("https://example.com/set/v1?bitrate=1");
        positive();
        assertEquals(ctx.getString(R.string.settings_import_failed),
                ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, box.count());
    }

    /**
     * Seeds one connection with passphrase and bitrate, opens the export screen, marks the first
     * row and clicks the link text; the import test relies on that click to fill the clipboard.
     */
    private ExportGroveActivity export() {
        Connection c = add("Cam", "srt://127.0.0.1:9000");
        c.passphrase = "0123456789";
        box.put(c);
        prefs().edit().putString(ctx.getString(R.string.bitrate_key), "3000").commit();
        open("connections_fragment");
        click("export_grove");
        ExportGroveActivity e = started(ExportGroveActivity.class);
        ListView items = e.findViewById(R.id.items_table);
        // performItemClick needs the row view; row 0 is the only connection.
        items.performItemClick(items.getChildAt(0), 0, 0);
        e.findViewById(R.id.btn_mark).performClick();
        e.findViewById(R.id.link_text).performClick();
        return e;
    }

    /**
     * Opens the delete-multiple page by title, ticks each given row by id, then confirms.
     */
    private void deleteSeveral(Connection... marked) {
        titled(R.string.delete_multiple).performClick();
        idle();
        for (Connection c : marked) {
            click(key(c));
        }
        click("delete_connections");
        positive();
    }

    private Connection add(String name) {
        return add(name, "rtmp://h/" + name);
    }

    private Connection add(String name, String url) {
        Connection c = new Connection();
        c.name = name;
        c.url = url;
        // put assigns the id that key() later turns into the preference key.
        box.put(c);
        return c;
    }

    private IncomingConnection addIn(String name, String url) {
        IncomingConnection c = new IncomingConnection();
        c.name = name;
        c.url = url;
        inBox.put(c);
        return c;
    }

    /**
     * Row keys are the decimal id, e.g. id 7 gives "7".
     */
    private static String key(Connection c) {
        return Long.toString(c.id);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String rootKey) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(rootKey);
    }

    private void back() {
        settings.get().onBackPressed();
        idle();
    }

    /**
     * Intents from settings are only recorded, so the target activity is built here from that same
     * intent, letting it read its extras.
     */
    private <T extends Activity> T started(Class<T> cls) {
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private PreferenceFragmentCompat page() {
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference pref(String key) {
        return page().findPreference(key);
    }

    /**
     * Scans only the top level of the current screen; throws an AssertionError naming the title if
     * no entry matches.
     */
    private Preference titled(int title) {
        PreferenceScreen screen = page().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (ctx.getString(title).contentEquals(screen.getPreference(i).getTitle())) {
                return screen.getPreference(i);
            }
        }
        throw new AssertionError("no " + ctx.getString(title));
    }

    private String summary(String key) {
        return String.valueOf(pref(key).getSummary());
    }

    private void click(String key) {
        pref(key).performClick();
        idle();
    }

    private void longPress(String key) {
        RecyclerView list = page().getListView();
        // Maps the key to an adapter position, then long-clicks that row's view; the row must be
        // laid out, or the view holder is null.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        idle();
    }

    /**
     * Clicks the preference to open its edit dialog, found by the androidx dialog fragment tag,
     * enters the value and presses OK; the page's own checks then decide whether it is stored.
     */
    private void edit(String key, String value) {
        click(key);
        DialogFragment f = (DialogFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive() {
        // Acts on the newest dialog, so it confirms whatever opened last.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
