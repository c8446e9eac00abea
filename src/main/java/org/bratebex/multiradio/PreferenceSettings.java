/*
 * Shows three option rows where choosing one highlights it, shows its check mark and saves it
 * immediately. onCreate restores the saved choice; a missing or unknown value falls back to option
 * 2, and that default is written back through the same path. A play toggle mirrors Main.playing
 * and forwards clicks to MainActivity.main, or to Main.main when no player activity exists.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

/**
 * Screen that picks one of three options, stores it under "option" in the default shared
 * preferences and passes it to MainActivity.main once a player was opened.
 */
public class PreferenceSettings extends Activity {

    View option1V;
    View option2V;
    View option3V;
    View option1Chk;
    View option2Chk;
    View option3Chk;
    /**
     * The select methods take a View they never read, so onCreate can call them with null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_settings);

        option1V = findViewById(R.id.option1);
        option2V = findViewById(R.id.option2);
        option3V = findViewById(R.id.option3);
        option1Chk = findViewById(R.id.option1_chk);
        option2Chk = findViewById(R.id.option2_chk);
        option3Chk = findViewById(R.id.option3_chk);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int selectedOption = sharedPref.getInt("option", 0);

        if (selectedOption == 1) {
            selectOption1(null);
        } else if (selectedOption == 2) {
            selectOption2(null);
        }else if (selectedOption == 3) {
            selectOption3(null);
        } else {
            selectOption2(null);
        }

        ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
        // When the screen opens, the toggle shows whether playback is running.
        bgPlayPause.setChecked(Main.playing);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        // No options menu is inflated, so the item may be absent.
        if (settingsItem != null) settingsItem.setVisible(false);
        // Returning false keeps the options menu from being shown.
        return false;
    }

    public void back(View view){

        finish();

    }

    /**
     * Resets all three rows; each select method calls this first, so only one row stays
     * highlighted.
     */
    public void clearSelection() {
        option1V.setBackgroundResource(R.color.unselected);
        option2V.setBackgroundResource(R.color.unselected);
        option3V.setBackgroundResource(R.color.unselected);
        option1Chk.setVisibility(View.GONE);
        option2Chk.setVisibility(View.GONE);
        option3Chk.setVisibility(View.GONE);
    }

    public void selectOption1(View view) {
        clearSelection();

        option1V.setBackgroundResource(R.color.selected);
        option1Chk.setVisibility(View.VISIBLE);

        selectOption(1);
    }

    public void selectOption2(View view) {
        clearSelection();

        option2V.setBackgroundResource(R.color.selected);
        option2Chk.setVisibility(View.VISIBLE);

        selectOption(2);
    }

    public void selectOption3(View view) {
        clearSelection();

        option3V.setBackgroundResource(R.color.selected);
        option3Chk.setVisibility(View.VISIBLE);

        selectOption(3);
    }

    public void selectOption(int option) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("option", option);
        // commit writes synchronously, so the value is stored before MainActivity.main is told.
        // A player opened later reads it from there.
        editor.commit();

        if (MainActivity.main != null) MainActivity.main.selectOption(option);
    }

    /**
     * Passes the negated checked state to makeDataCall. Without MainActivity.main, Main.main
     * handles the click instead. SettingMain.setting is refreshed in both cases.
     */
    public void clickPlayPause(View view) {
        ToggleButton bgPlayPause = (ToggleButton) view;
        if (MainActivity.main != null) MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
        else Main.main.clickPlayPause2();
        SettingMain.setting.updateBGPlay();
    }
}
