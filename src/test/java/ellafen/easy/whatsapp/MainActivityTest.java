/*
 * Robolectric tests drive MainActivity through its real layout: they seed the shared preferences,
 * build the activity, fill the prefix and number fields, click, and check view state, started
 * intents, dialogs, toasts and the stored interstitial counter. The preferences field and the
 * activity field are shared by the helpers, and start() replaces the activity, so view() and
 * open() always act on the newest instance. The ad checks depend on the stubbed InterstitialAd,
 * which is ready as soon as it loads and closes inside show().
 */
package ellafen.easy.whatsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Mode 0 is MODE_PRIVATE; the tests write and read the "prefix" and "interstial_count" keys
     * here, expecting the activity to use this same store.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);

    private MainActivity activity;

    private MainActivity start() {
        // setup() runs create, start, resume and visible, so the layout exists before any
        // findViewById.
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Both fields are set before the click, so the click sees the new prefix and number.
     */
    private void open(String prefix, String number) {
        view(R.id.edtTxt_prefix).setText(prefix);
        view(R.id.edtTxt_number).setText(number);
        view(R.id.btn_open).performClick();
    }

    @Test
    public void startShowsTheScreenWithTheSavedPrefix() {
        preferences.edit().putString("prefix", "49").commit();
        start();

        // The expected text is fixed here and must match the activity's output exactly.
        assertEquals("Version: 1.0.2 (5)", view(R.id.tv_version).getText().toString());
        assertEquals("49", view(R.id.edtTxt_prefix).getText().toString());
        // The button stays disabled while the number is empty, even with a saved prefix.
        assertFalse(view(R.id.btn_open).isEnabled());
        assertEquals(View.GONE, view(R.id.txt_badData).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_noWhatsapp).getVisibility());
        assertEquals("Montserrat-Regular.otf", shadowOf(view(R.id.txt_info).getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void openStartsTheChatOrShowsWhatWentWrong() {
        start();
        open("34", "600111222");
        // getNextStartedActivity removes the intent it returns; the prefix "34" and the number
        // "600111222" join into "34600111222".
        assertEquals("whatsapp://send/?phone=34600111222", shadowOf(activity).getNextStartedActivity().getDataString());

        open("1", "12#action(");
        assertEquals(View.VISIBLE, view(R.id.txt_badData).getVisibility());

        // From here, starting an activity that nothing resolves throws, which stands for WhatsApp
        // not being installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("1", "2025550143");
        assertEquals(View.GONE, view(R.id.txt_badData).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.txt_noWhatsapp).getVisibility());

        // Clearing the text alone, with no click, must hide the warning and disable the button.
        view(R.id.edtTxt_number).setText("");
        assertEquals(View.GONE, view(R.id.txt_noWhatsapp).getVisibility());
        assertFalse(view(R.id.btn_open).isEnabled());
    }

    @Test
    public void chosenCountryCodeFillsAndKeepsThePrefix() {
        start();
        view(R.id.btn_prefix).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        CharSequence[] sorted = items.clone();
        // The dialog's order must equal a naturally sorted copy.
        Arrays.sort(sorted);
        assertArrayEquals(sorted, items);

        shadowOf(dialog).clickOnItem(Arrays.asList(items).indexOf("Spain: +34"));
        // A fresh activity proves that choosing "Spain: +34" stored "34", not just filled the
        // field.
        start();
        assertEquals("34", view(R.id.edtTxt_prefix).getText().toString());
    }

    @Test
    public void numberHandedToTheScreenFillsTheField() {
        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:600111222"));
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "+44 7700 900123");
        for (Intent intent : new Intent[]{tel, text}) {
            // Both the tel: view intent and the text/plain send intent must resolve to
            // MainActivity through the manifest.
            assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tel).setup();
        activity = controller.get();
        TextView number = view(R.id.edtTxt_number);
        assertEquals("600111222", number.getText().toString());
        assertEquals(activity.getString(R.string.toast_autoParser), ShadowToast.getTextOfLatestToast());

        // newIntent reaches the running activity, so the earlier number reference still points at
        // the live field; the image send must leave the text unchanged.
        controller.newIntent(text);
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertEquals("+44 7700 900123", number.getText().toString());
        assertTrue(view(R.id.btn_open).isEnabled());
    }

    @Test
    public void everySecondOpenTapShowsAnInterstitial() {
        start();
        open("34", "600111222");
        assertEquals(1, preferences.getInt("interstial_count", 0));
        open("34", "600111222");
        // The stub marks an ad loaded at once, so it is ready by the second tap.
        assertTrue(activity.mInterstitialAd.isLoaded());
        open("34", "600111222");
        assertNull(activity.mInterstitialAd);
        assertEquals(0, preferences.getInt("interstial_count", -1));

        // A count stored before start shows that the counter survives a new activity.
        preferences.edit().putInt("interstial_count", 1).commit();
        start();
        open("34", "600111222");
        assertEquals(0, preferences.getInt("interstial_count", -1));
    }

    @Test
    public void backPressShowsALoadedInterstitialBeforeLeaving() {
        preferences.edit().putInt("interstial_count", 1).commit();
        start();
        // With the count at 1 a loaded ad is shown; the stub closes it inside show, so the counter
        // reset and finish happen before onBackPressed returns.
        activity.onBackPressed();

        assertEquals(0, preferences.getInt("interstial_count", -1));
        assertTrue(activity.isFinishing());
    }
}
