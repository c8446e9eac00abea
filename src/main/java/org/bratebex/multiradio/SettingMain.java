/*
 * A settings screen that shows the current playback state, language and location preference, and
 * passes changes on to whichever player screen exists. It reads shared static state from
 * MainActivity.main, Main.main, Main.playing and Main.lang, and MainActivity.main always takes
 * precedence over Main.main when both are set. onCreate builds the play bar, applies the language
 * and location switch, and only then stores itself in the static setting field. Language and
 * location choices are saved to the default shared preferences under "language" and "location".
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class SettingMain extends Activity {
	
	/**
	 * Holds the most recently created instance; it stays null until the first onCreate finishes.
	 */
	public static SettingMain setting;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi = menu.findItem(R.id.action_settings);
		// No options menu is inflated, so the item may be absent.
		if (mi != null) mi.setVisible(false);
		// Returning false keeps the options menu from being displayed at all.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_main);
		
		initButton();
		// With a player open, its language is applied to the locale and labels; otherwise
		// Main.lang only chooses the sub-text label.
		if(MainActivity.main != null){
			updateLanguage(MainActivity.main.lang);
			updateSubText(MainActivity.main.lang);
		} else updateSubText(Main.lang);
		updateLocation();
		
		// Assigned last, so the field never points at a screen whose views are not yet set up.
		setting = this;
	}
	
	public void initButton(){
		ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
		// The checked state mirrors Main.playing: checked shows the pause icon, unchecked the play
		// icon.
		bgPlayPause.setChecked(Main.playing);
		if(bgPlayPause.isChecked()) bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		else bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);

		// When nothing is playing, the background play bar is hidden and the station name and
		// thumbnail are left unset.
		if(!Main.playing){
			View pd = findViewById(R.id.background_play);
			pd.setVisibility(View.GONE);
			return;
		}

		try{
			TextView stationname = (TextView) findViewById(R.id.login_instruction);
			if(MainActivity.main != null) stationname.setText(MainActivity.main.titleStr);

			Button stationBG = (Button) findViewById(R.id.thumbnail);

			Bitmap background = null;
			// The player's bitmap is preferred, then the station list's; null from both falls
			// through to the default background.
			if(MainActivity.main != null) background = MainActivity.main.getBackground();
			else if(Main.main != null) background = Main.main.getBackground();

			if(background != null){
				BitmapDrawable bdrawable = new BitmapDrawable(background);
				stationBG.setBackground(bdrawable);
			}
			else stationBG.setBackgroundResource(R.id.station_logo);   
		}
		catch(Exception e){
		}
	}

	public void back(View view){
		finish();
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}

	public void updateLocation(){
		// Defaults to true when the preference has never been saved.
		boolean location = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("location", true);

		ToggleButton locationSwitch = (ToggleButton) findViewById(R.id.location_switch);
		locationSwitch.setChecked(location);
	}

	public void updateSubText(String lang) {
		TextView subText = (TextView) findViewById(R.id.language_sub);
		
		// A null or empty code shows English, the same label as "en".
		if(lang == null || lang.isEmpty()) {
			subText.setText("English");
			return;
		}
		
		// An unrecognised code such as "de" leaves whatever text the label already had.
		if(lang.equals("en")){
			subText.setText("English");
		}
		else if(lang.equals("sp")){
			subText.setText("Espa\u00f1ol");
		}
		else if(lang.equals("fr")){
			subText.setText("Fran\u00e7ais");
		}
	}

	public void clickLanguage(View view){
		Intent i = new Intent(this, LanguageSettings.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	
	public void clickAccount(View view){
		Intent i = new Intent(this, AccountSetting.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	
	public void clickPreference(View view){
		Intent i = new Intent(this, PreferenceSettings.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	/**
	 * Needs lang non-null, since new Locale(null) throws. The player's resources take the locale,
	 * or the station list's when no player was opened.
	 */
	public void updateLanguage(String lang){
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);

		Configuration config = new Configuration();
		config.locale = locale;

		// Precondition: at least one of MainActivity.main and Main.main is non-null.
		Activity screen = MainActivity.main != null ? MainActivity.main : Main.main;
		screen.getBaseContext().getResources().updateConfiguration(config, 
				screen.getBaseContext().getResources().getDisplayMetrics());

		SharedPreferences edit = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = edit.edit();
		editor.putString("language", lang);
		// commit writes synchronously, so the choice is stored before the labels are refreshed.
		editor.commit();

		TextView setting = (TextView) findViewById(R.id.setting_title);
		setting.setText(getResources().getString(R.string.action_settings));
		
		TextView location = (TextView) findViewById(R.id.location_str);
		location.setText(getResources().getString(R.string.location));
		
		TextView language = (TextView) findViewById(R.id.language_str);
		language.setText(getResources().getString(R.string.language));
		
		updateSubText(lang);
	}

	public void switchLocation(View view){
		SharedPreferences edit = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = edit.edit();
		// By the time this handler runs, the toggle already holds its new state, so this is the
		// value the user just chose.
		boolean switchAction = ((ToggleButton) view).isChecked();
		editor.putBoolean("location", switchAction);
		editor.commit();

		// As in updateLanguage, Main.main must be non-null whenever MainActivity.main is null.
		if(MainActivity.main != null) MainActivity.main.selectLocation(switchAction);
		else Main.main.selectLocation(switchAction);
		//get location status string
		String status;
		if(switchAction) status = getResources().getString(R.string.enabled);
		else status = getResources().getString(R.string.disabled);

		// The message is the location_detect string, a space, then the enabled or disabled string.
		Toast.makeText(this, getResources().getString(R.string.location_detect) + " " + status, Toast.LENGTH_SHORT).show();
	}

	public void clickPlayPause(View view){
		ToggleButton bgPlayPause = (ToggleButton) view;
		if(bgPlayPause.isChecked()) bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		else bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
		// Passes false when the button just became checked and shows the pause icon, true
		// otherwise. Without a player, the station list's play bar handler plays or pauses.
		if(MainActivity.main != null) MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
		else Main.main.clickPlayPause2();
	}

	/**
	 * Only the checked state is synced here; the background icon is not changed.
	 */
	public void updateBGPlay() {
		ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
		bgPlayPause.setChecked(Main.playing);
	}
}
