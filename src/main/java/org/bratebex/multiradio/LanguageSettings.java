/*
 * Shows the language chooser, marks the current language and applies the selection. The select
 * methods restyle the rows through clearSelection and then call updateLanguage. updateLanguage
 * sets the default locale, updates the resources of the player screen, saves the code under
 * "language" and refreshes the other screens. onCreate calls one select method, so every opening
 * reapplies and saves the language. The play/pause bar mirrors Main.playing and forwards taps to
 * the player screen and the settings screen.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

/**
 * Lets the user pick English, Spanish or French. It reads and writes MainActivity.main, or Main
 * when no player was opened, and SettingMain.setting, which must exist before this screen opens.
 */
public class LanguageSettings extends Activity {

    View englishChk,spanishChk,frenchChk;
    View englishV, spanishV,frenchV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);


        englishV = findViewById(R.id.lang1);
        spanishV = findViewById(R.id.lang2);
        frenchV = findViewById(R.id.lang3);

        englishChk = findViewById(R.id.lang1_chk);
        spanishChk = findViewById(R.id.lang2_chk);
        frenchChk = findViewById(R.id.lang3_chk);


        // The player screen's code wins when that screen exists. Otherwise the static Main.lang is
        // used.
        String lang = MainActivity.main != null ? MainActivity.main.lang : Main.lang;

        // Null, empty and unknown codes all fall back to English. Only "en", "sp" and "fr" pick
        // other rows.
        if(lang == null || lang.isEmpty())
        {
            selectEnglish(null);
        }else
        {
            if(lang.equals("en"))
            {
                selectEnglish(null);
            }else if(lang.equals("sp"))
            {
                selectSpanish(null);
            }else if(lang.equals("fr"))
            {
                selectFrench(null);
            }else
            {
                selectEnglish(null);
            }
        }



        // The checked state comes from Main.playing, and the background drawable is swapped by
        // hand to match it.
        ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
        bgPlayPause.setChecked(Main.playing);
        if (bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        } else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }
        // The background-play bar is hidden whenever nothing is playing.
        if(!Main.playing){
            findViewById(R.id.background_play).setVisibility(View.GONE);
        }
    }

    public void back(View view){
        finish();
        this.overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tmp = menu.findItem(R.id.action_settings);
        // No options menu is inflated, so the item may be absent.
        if (tmp != null) tmp.setVisible(false);
        // Returning false keeps the options menu from showing.
        return false;
    }

    /**
     * Resets all three rows to unselected, so after a select call only the chosen row is
     * highlighted and checked.
     */
    public void clearSelection()
    {
        englishV.setBackgroundResource(R.drawable.row_selector);
        spanishV.setBackgroundResource(R.drawable.row_selector);
        frenchV.setBackgroundResource(R.drawable.row_selector);

        englishChk.setVisibility(View.GONE);
        spanishChk.setVisibility(View.GONE);
        frenchChk.setVisibility(View.GONE);
    }

    /**
     * Order: set the default locale, update the player's (or Main's) base resources, persist the
     * code, then refresh the other screens. The code goes to Locale unchanged, so "sp" is what
     * resource lookup sees.
     */
    private void updateLanguage(String lang)
    {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // If MainActivity.main is null, Main.main must be non-null, or this line throws
        // NullPointerException.
        Activity screen = MainActivity.main != null ? MainActivity.main : Main.main;
        screen.getBaseContext().getResources().updateConfiguration(config,
                screen.getBaseContext().getResources().getDisplayMetrics());


        SharedPreferences edit = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = edit.edit();
        editor.putString("language",lang);
        // commit writes synchronously, so the saved code is in place before the other screens are
        // refreshed.
        editor.commit();

        ((TextView)this.findViewById(R.id.app_title)).setText(R.string.language);


        // Uses the same fallback as onCreate: the player screen when it exists, otherwise Main.
        if (MainActivity.main != null) {
            MainActivity.main.lang = lang;
            MainActivity.main.updateLanguage(lang);
        } else {
            Main.lang = lang;
            Main.main.updateLanguage(lang);
        }

        // SettingMain.setting must be non-null here, because this runs from onCreate too.
        SettingMain.setting.updateLanguage(lang);
    }
    /**
     * The view is unused, which is why onCreate can pass null. The same holds for the other two
     * select methods.
     */
    public void selectEnglish(View view)
    {
        clearSelection();
        englishV.setBackgroundResource(R.drawable.selrow_selector);
        englishChk.setVisibility(View.VISIBLE);

        updateLanguage("en");
    }
    public void selectSpanish(View view)
    {
        clearSelection();
        spanishV.setBackgroundResource(R.drawable.selrow_selector);
        spanishChk.setVisibility(View.VISIBLE);
        updateLanguage("sp");
    }
    public void selectFrench(View view)
    {
        clearSelection();
        frenchV.setBackgroundResource(R.drawable.selrow_selector);
        frenchChk.setVisibility(View.VISIBLE);

        updateLanguage("fr");
    }

    /**
     * The toggle has already flipped when this runs. The player screen receives the inverse of the
     * new checked state, and Main instead gets clickPlayPause2. The settings screen then refreshes
     * its own bar.
     */
    public void clickPlayPause(View view) {
        ToggleButton bgPlayPause = (ToggleButton) view;
        if (bgPlayPause.isChecked()) {
            bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
        } else {
            bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
        }

        if (MainActivity.main != null) MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
        else Main.main.clickPlayPause2();
        SettingMain.setting.updateBGPlay();
    }

    /**
     * Closes this screen with a slide animation, then calls the settings screen's back handler
     * with the same view.
     */
    public void goToStation(View view){
        finish();
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        SettingMain.setting.back(view);
    }
}
