/*
 * Shows the current value of three list settings as each one's summary line, and keeps those
 * summaries up to date while the screen is visible. onCreate builds the screen and looks up the
 * three preferences by key. onResume fills in the summaries and starts listening for changes, and
 * onPause stops listening, so updates arrive only between resume and pause. Text and point sizes
 * are shown as localized labels, while line width is shown exactly as stored.
 */
package com.zaltevik.manualdistance;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class DistancePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference textSizePref ;
	private ListPreference lineWidthPref ;
	private ListPreference pointSizePref ;

    @Override
    public void onCreate(Bundle savedInstanceState) {      	
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preference_layout);
        // With readAgain set to false, the XML defaults are written only if they were never
        // applied before, so values the user has already chosen are kept.
        PreferenceManager.setDefaultValues(this, R.layout.preference_layout, false);
        textSizePref = (ListPreference) getPreferenceScreen().findPreference("TextSizePref");
    	lineWidthPref = (ListPreference) getPreferenceScreen().findPreference("LineWidthPref");
    	pointSizePref = (ListPreference) getPreferenceScreen().findPreference("PointSizePref");
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed here as well as in the listener, because changes made while the
		// screen was paused are not heard.
		textSizePref.setSummary(getTextSizeString());
		lineWidthPref.setSummary(lineWidthPref.getSharedPreferences().getString("LineWidthPref", "Set the line width"));
		pointSizePref.setSummary(getPointSizeString());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
		// Only the three watched keys update a summary; any other key changed in the same
		// preferences is ignored.
		if(key.equals("TextSizePref")) textSizePref.setSummary(getTextSizeString());
		else if(key.equals("LineWidthPref")) lineWidthPref.setSummary(lineWidthPref.getSharedPreferences().getString("LineWidthPref", "Set the line width"));
		else if(key.equals("PointSizePref")) pointSizePref.setSummary(getPointSizeString());
	}
	
    // getTextSizeString
    public String getTextSizeString() {
		// original text size
		String original_text_size = textSizePref.getSharedPreferences().getString("TextSizePref", "Set the text size of all display text");
		
		String original_text_size_string;
		
		// Maps the stored English value to its localized label; for example, a stored "Large" is
		// shown through large_size_string. Any other value, including the fallback text used when
		// nothing is stored, is shown unchanged.
		if(original_text_size.equals("Small")) {
			original_text_size_string = this.getString(R.string.small_size_string);
		} else if(original_text_size.equals("Normal")) {
			original_text_size_string = this.getString(R.string.normal_size_string);
		} else if(original_text_size.equals("Large")) {
			original_text_size_string = this.getString(R.string.large_size_string);
		} else {
			original_text_size_string = original_text_size;
		} 
		
		return original_text_size_string;
    }
    
    // getPointSizeString
    public String getPointSizeString() {
		// original point size
		String original_point_size = pointSizePref.getSharedPreferences().getString("PointSizePref", "Set the point size");
		
		String original_point_size_string;
		
		// Uses the same mapping as for text size, with one extra step for "Very Small".
		if(original_point_size.equals("Very Small")) {
			original_point_size_string = this.getString(R.string.very_small_size_string);
		} else if(original_point_size.equals("Small")) {
			original_point_size_string = this.getString(R.string.small_size_string);
		} else if(original_point_size.equals("Normal")) {
			original_point_size_string = this.getString(R.string.normal_size_string);
		} else if(original_point_size.equals("Large")) {
			original_point_size_string = this.getString(R.string.large_size_string);
		} else {
			original_point_size_string = original_point_size;
		} 
		
		return original_point_size_string;
    }
}
