package ellafen.easy.whatsapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URISyntaxException;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {

    private EditText edtTxt_prefix, edtTxt_number;
    private TextView txt_badData, txt_noWhatsapp, tv_version;
    private Button btn_open;
    private SharedPreferences sharedPreferences;

    InterstitialAd mInterstitialAd;

    int adCount;

    /**
     * Preferences key for the count of button presses since the last closed interstitial.
     */
    final String KEY_INTERSTITIAL_COUNT = "interstial_count";

    /**
     * With 2 the threshold showAd - 1 is 1: on the first press the counter goes from 0 to 1 with
     * no ad, and every later press takes the ad branch until onAdClosed resets the counter to 0.
     */
    final int showAd = 2;

    /**
     * A number found in the intent wins over shared text, because of the early return below; the
     * field is cleared and then appended to rather than merged with earlier input.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        Log.d("intent", intent.toUri(0));

        Log.d("action", String.valueOf(action));
        Log.d("type", String.valueOf(type));

        // Returns null when the intent carries no number, which leads to the plain-text check.
        String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
        if (number != null) {
            Log.d("PhoneNumberUtils", number);
            CharSequence fullNumber = PhoneNumberUtils.stringFromStringAndTOA(number, PhoneNumberUtils.TOA_Unknown);
            if (fullNumber != null) {
                edtTxt_number.setText("");
                edtTxt_number.append(fullNumber);
                Toast.makeText(this, R.string.toast_autoParser, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A plain-text share is put into the field whole, without any filtering.
        if ("text/plain".equals(type)) {
            CharSequence sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                edtTxt_number.setText("");
                edtTxt_number.append(sharedText);
                Toast.makeText(this, R.string.toast_autoParser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startWhatsapp() {
        try {
            Intent sendIntent = Intent.parseUri("whatsapp://send/?phone=" + edtTxt_prefix.getText().toString() + edtTxt_number.getText().toString(), 0);
            startActivity(sendIntent);
            txt_badData.setVisibility(View.GONE);
            txt_noWhatsapp.setVisibility(View.GONE);
        } catch (URISyntaxException e) {
            txt_badData.setVisibility(View.VISIBLE);
        } catch (ActivityNotFoundException e) {
            txt_noWhatsapp.setVisibility(View.VISIBLE);
        }
    }

    public void buttonClick(View view) {

        /**
         * Show an interstitial every second time
         */
        adCount = sharedPreferences.getInt(KEY_INTERSTITIAL_COUNT, 0);

        Log.d("testdisp", "**  " + adCount + "  **");

        // Once at the threshold the counter is not incremented; it stays there until an ad is
        // closed.
        if (adCount >= showAd - 1) {

            if (mInterstitialAd == null) {
                // The ad loaded here can't be shown on this same press; it appears on a later
                // press or on back.
                loadInterstitialAd();
            } else {
                showInterstitial();
            }

        } else {
            adCount++;
            // The count is stored in preferences so it survives restarts of the activity.
            sharedPreferences.edit().putInt(KEY_INTERSTITIAL_COUNT, adCount).apply();
        }

        // WhatsApp is opened on every press, whether or not an ad was handled.
        startWhatsapp();
    }

    @Override
    public void onBackPressed() {

        // An ad that has loaded is shown before the activity goes back.
        if (mInterstitialAd != null) {
            showInterstitial();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        adCount = sharedPreferences.getInt(KEY_INTERSTITIAL_COUNT, 0);

        // Preloads the ad at start when the saved count already meets the threshold, so the first
        // press can show it.
        if (adCount >= showAd - 1) {
            loadInterstitialAd();
        }

        txt_badData = findViewById(R.id.txt_badData);
        txt_noWhatsapp = findViewById(R.id.txt_noWhatsapp);
        tv_version = findViewById(R.id.tv_version);

        edtTxt_prefix = findViewById(R.id.edtTxt_prefix);
        edtTxt_number = findViewById(R.id.edtTxt_number);
        btn_open = findViewById(R.id.btn_open);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.otf");

        txt_badData.setTypeface(typeface);
        txt_noWhatsapp.setTypeface(typeface);
        tv_version.setTypeface(typeface);
        edtTxt_prefix.setTypeface(typeface);

        edtTxt_number.setTypeface(typeface);
        btn_open.setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_info)).setTypeface(typeface);

        // The version shown is written into the code, not read from the package.
        int version = 5;
        String versionName = "1.0.2";

        tv_version.setText("Version: " + versionName + " (" + version + ")");

        edtTxt_prefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stored, including edits made by the country picker and the restore
                // below.
                sharedPreferences.edit().putString("prefix", s.toString()).apply();

                txt_badData.setVisibility(View.GONE);
                txt_noWhatsapp.setVisibility(View.GONE);
            }
        });

        edtTxt_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The open button is enabled only while the number field is not empty.
                btn_open.setEnabled(s.length() != 0);

                txt_badData.setVisibility(View.GONE);
                txt_noWhatsapp.setVisibility(View.GONE);
            }
        });

        // This runs after the watchers are attached, so it fires the prefix watcher, which saves
        // the same value back and hides the error labels.
        edtTxt_prefix.setText(sharedPreferences.getString("prefix", ""));
        edtTxt_number.requestFocus();

        // Disabled here because the number field starts empty; if the launch intent fills it
        // later, the number watcher enables the button again.
        btn_open.setEnabled(false);
        txt_badData.setVisibility(View.GONE);
        txt_noWhatsapp.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_info)).setMovementMethod(LinkMovementMethod.getInstance());

        // Choose country code
        findViewById(R.id.btn_prefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseCountryCode(false);
            }
        });

        // The launch intent takes the same path as later intents, so a number opened from a link
        // or a share is filled in at start.
        onNewIntent(getIntent());
    }

    /**
     * The country entries are split on ": " and the part after it is used as the code. The TreeSet
     * sorts entries as strings and drops duplicates. The prefix button passes false, so the
     * entries are used as they stand.
     */
    public void chooseCountryCode(boolean inverted) {

        TreeSet<String> sorted_code = new TreeSet<String>();


        for (String sortable : getResources().getStringArray(R.array.countries_code)) {
            if (inverted) {
                String[] arr = sortable.split(": ");
                sorted_code.add(arr[1] + " : " + arr[0]);
            } else {
                sorted_code.add(sortable);
            }
        }

        final String[] countries = sorted_code.toArray(new String[0]);

        new AlertDialog.Builder(this, R.style.AppTheme).setTitle(R.string.title_chooseCountry).setItems(countries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An entry such as "Name: +49" gives "+49", and the plus sign is removed below,
                // which leaves "49".
                String phoneCode = countries[which].split(": ")[1];
                edtTxt_prefix.setText(phoneCode.replace("+", ""), null);
            }
        }).show();

    }

    private void loadInterstitialAd() {
        Log.d("testdisp", "**  load req  **");
        // A new ad object is made on each call; the listener sets the field to null on close or
        // failed load, so the next press at the threshold loads a fresh one.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                mInterstitialAd = null;

                if (sharedPreferences != null) {
                    // The counter is reset only after an ad was actually shown and closed, not
                    // when loading fails.
                    sharedPreferences.edit().putInt(KEY_INTERSTITIAL_COUNT, 0).apply();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd = null;
            }
        });
    }

    private void showInterstitial() {
        // When the ad has not loaded yet, nothing is shown and the counter stays unchanged.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Errors while reading an intent are only printed, so a malformed intent doesn't stop the
        // activity.
        try {
            handleIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
