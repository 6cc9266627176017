/*
 * onCreate finds the widgets and fills each one from its preference. onPause writes them all back.
 * Because both sides use the same keys and defaults, a value never saved shows the same default
 * that other readers use. Switches and spinners are always saved; number fields are saved only
 * when not empty and when they parse.
 */
package com.dravatro.flygpspro;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

/**
 * Shows and saves the preferences that MainActivity and FakeGpsService read, under the same keys,
 * types and defaults. Values are saved when the screen goes away; an empty number field keeps the
 * value saved before.
 */
public class SettingActivity extends BaseActivity {
    /** The spinner's rows in order, as GoogleMap map types. */
    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID};

    private Spinner mapTypeSpinner, fakeOptionSpinner;
    private SwitchCompat autoWalkSwitch, showOverlaySwitch, closeWhenStartSwitch, securityModeSwitch;
    private EditText radiusEdt, moveDistanceEdt, loopTimeEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mapTypeSpinner = findViewById(R.id.spMapType);
        fakeOptionSpinner = findViewById(R.id.spFakeOption);
        autoWalkSwitch = findViewById(R.id.swAutoWalk);
        showOverlaySwitch = findViewById(R.id.swShowOverlay);
        closeWhenStartSwitch = findViewById(R.id.swCloseWhenStart);
        securityModeSwitch = findViewById(R.id.swSecurityMode);
        radiusEdt = findViewById(R.id.edtRadius);
        moveDistanceEdt = findViewById(R.id.edtMoveDistance);
        loopTimeEdt = findViewById(R.id.edtLoopTime);

        // Stored as a GoogleMap constant, not as a spinner index. The loop turns it back into a
        // row. A value not in MAP_TYPES leaves the spinner on its first row.
        int mapType = SharedPrefs.loadPref(this, "map_type", GoogleMap.MAP_TYPE_NORMAL);
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == mapType) {
                mapTypeSpinner.setSelection(i);
            }
        }
        // Stored as the spinner index itself, matching MockSettings.fakeOption. The default 1
        // means GPS and network.
        fakeOptionSpinner.setSelection(SharedPrefs.loadPref(this, "fake_option", 1));
        autoWalkSwitch.setChecked(SharedPrefs.loadPref(this, "auto_walk", false));
        showOverlaySwitch.setChecked(SharedPrefs.loadPref(this, "show_overlay", true));
        closeWhenStartSwitch.setChecked(SharedPrefs.loadPref(this, "close_when_start", false));
        securityModeSwitch.setChecked(SharedPrefs.loadPref(this, "fake_security_mode", false));
        radiusEdt.setText(String.valueOf(SharedPrefs.loadPref(this, "radius", 100)));
        moveDistanceEdt.setText(String.valueOf(SharedPrefs.loadPref(this, "move_distance", 15)));
        // 500L keeps this a long, the same type onPause saves for loop_time.
        loopTimeEdt.setText(String.valueOf(SharedPrefs.loadPref(this, "loop_time", 500L)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause covers every way of leaving the screen, the back button included.
        SharedPrefs.savePref(this, "map_type", MAP_TYPES[mapTypeSpinner.getSelectedItemPosition()]);
        SharedPrefs.savePref(this, "fake_option", fakeOptionSpinner.getSelectedItemPosition());
        SharedPrefs.savePref(this, "auto_walk", autoWalkSwitch.isChecked());
        SharedPrefs.savePref(this, "show_overlay", showOverlaySwitch.isChecked());
        SharedPrefs.savePref(this, "close_when_start", closeWhenStartSwitch.isChecked());
        SharedPrefs.savePref(this, "fake_security_mode", securityModeSwitch.isChecked());
        // One try covers all three fields. If radius does not parse, for example "-",
        // move_distance and loop_time are not saved either on this pause.
        try {
            if (!TextUtils.isEmpty(radiusEdt.getText())) {
                SharedPrefs.savePref(this, "radius", Integer.parseInt(radiusEdt.getText().toString()));
            }
            if (!TextUtils.isEmpty(moveDistanceEdt.getText())) {
                SharedPrefs.savePref(this, "move_distance", Integer.parseInt(moveDistanceEdt.getText().toString()));
            }
            if (!TextUtils.isEmpty(loopTimeEdt.getText())) {
                SharedPrefs.savePref(this, "loop_time", Long.parseLong(loopTimeEdt.getText().toString()));
            }
        } catch (NumberFormatException e) {
            LogUtil.logInfo("setting not a number " + e.getMessage());
        }
    }
}
