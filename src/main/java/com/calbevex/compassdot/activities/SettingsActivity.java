/*
 * Hosts the settings screen: the activity places a SettingsFragment into its settings container
 * and finishes when the up arrow is tapped. The fragment inflates root_preferences, lets several
 * helper classes attach to it, checks that the Therm Bank entry is an integer and keeps its
 * summary in step, and sends clicks on the prefetch and AHRS entries to onPreferenceClick. Its
 * dialog click handler uses a stored PIN to turn an AHRS-hidden flag on and off.
 */
package com.calbevex.compassdot.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.BtSettingsBinder;
import com.calbevex.compassdot.horizon.CdLockoutActivity;
import com.calbevex.compassdot.horizon.ChecklistPrefInit;
import com.calbevex.compassdot.horizon.GliderModelHook;
import com.calbevex.compassdot.horizon.OgnBroadcastPrefInit;
import com.calbevex.compassdot.horizon.SyntheticVisionHelper;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The fragment is only added on first creation; after recreation the fragment manager
        // restores the existing one, and replacing it again would discard that fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, whose tap is handled in onSupportNavigateUp.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity finishes itself directly, so the up arrow acts like back.
        finish();
        return super.onSupportNavigateUp();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {

        private EditText cdPinEditText;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Each helper receives the fragment only after the preference tree has been inflated
            // from XML.
            GliderModelHook.attach(this);
            ChecklistPrefInit.attach(this);
            OgnBroadcastPrefInit.attach(this);

            // Therm Bank Integer Validation
            EditTextPreference intPref = findPreference("therm_bank_val");
            if (intPref != null) {
                // This ensures that when the preference change is committed to SharedPreferences,
                // it's an integer.
                intPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    // EditTextPreference supplies its text as a String, so the cast holds; for
                    // example, "-12" passes and the summary becomes "Therm Bank value (-12)".
                    String value = (String) newValue;
                    if (isValidInteger(value)) {
                        // Update summary to show the new value
                        intPref.setSummary("Therm Bank value (" + value + ")");
                        return true;
                    }
                    // Returning false rejects the edit, so the stored value and summary keep their
                    // old contents, for example for "3.5" or an empty field.
                    return false;
                });

                // Set the input type when the dialog opens to show a signed numeric keyboard
                intPref.setOnBindEditTextListener(editText -> {
                    // The signed number keyboard allows a leading minus, which matches what
                    // isValidInteger accepts.
                    editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
                });
            }

            // AHRS lockout and prefetch entries are handled in onPreferenceClick
            Preference ahrsPref = findPreference("cd_ahrs_pref");
            if (ahrsPref != null) ahrsPref.setOnPreferenceClickListener(this);

            Preference btn = findPreference("prefetch_now");
            if (btn != null) btn.setOnPreferenceClickListener(this);

            BtSettingsBinder.attach(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Update the Therm Bank summary whenever we return to the fragment
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            EditTextPreference intPref = findPreference("therm_bank_val");
            if (intPref != null) {
                // Reads the saved text directly and shows 45 when nothing has been stored yet.
                intPref.setSummary("Therm Bank value (" + prefs.getString("therm_bank_val", "45") + ")");
            }
        }

        /**
         * Accepts whatever Integer.parseInt accepts: "-7" is valid, while "", "1.0" and
         * out-of-range input such as "3000000000" throw and return false.
         */
        private boolean isValidInteger(String str) {
            try {
                Integer.parseInt(str);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // AHRS PIN dialog click handler
            EditText pinField = cdPinEditText;
            // Does nothing unless a PIN field has been set in cdPinEditText.
            if (pinField == null) return;

            String entered = pinField.getText().toString().trim();
            Context ctx = getContext();
            if (ctx == null) return;

            // Surrounding spaces are trimmed first, so input made only of spaces counts as empty.
            if (entered.isEmpty()) {
                Toast.makeText(ctx, "PIN required", Toast.LENGTH_SHORT).show();
                return;
            }

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(ctx);
            String storedPin = prefs.getString("cd_ahrs_pin", "");

            String msg;
            // With no PIN stored, the first entry becomes the PIN and hides AHRS; entering 1234
            // stores it and sets ahrs_hidden true.
            if (storedPin.isEmpty()) {
                prefs.edit()
                        .putString("cd_ahrs_pin", entered)
                        .putBoolean("ahrs_hidden", true)
                        .apply();
                msg = "AHRS hidden";
            } else if (storedPin.equals(entered)) {
                prefs.edit()
                        .remove("cd_ahrs_pin")
                        .putBoolean("ahrs_hidden", false)
                        .apply();
                msg = "AHRS re-enabled";
            } else {
                msg = "Wrong PIN";
            }

            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            // Returning true marks the click as handled.
            if ("prefetch_now".equals(key)) {
                SyntheticVisionHelper.triggerPrefetchNow(getContext());
                return true;
            }

            if ("cd_ahrs_pref".equals(key)) {
                // Launch the lockout activity
                Context ctx = getContext();
                // Still reports the click as handled when no context is available, so it is not
                // passed on.
                if (ctx == null) return true;
                ctx.startActivity(new Intent(ctx, CdLockoutActivity.class));
                return true;
            }

            // Other keys fall back to the default preference handling.
            return false;
        }

    }
}
