/*
 * Reuses TitleActivity's screen, switching the extra key in the constructor and the keyboard to
 * decimal numbers in onCreate, and overrides putValue so a float goes back.
 */
package com.zaltevik.manualdistance;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

// Edits the reference length; an empty or non-numeric entry keeps the screen open.
public class RefLengthActivity extends TitleActivity {
	/**
	 * Set in the constructor, so the key is in place before TitleActivity.onCreate prefills the
	 * field with it.
	 */
	public RefLengthActivity() {
		valueKey = ManualDistanceActivity.REFLENGTH_VALUE;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	@Override
	protected boolean putValue(Intent result) {
		try {
			// Float.parseFloat throws NumberFormatException for both "" and "abc", so either keeps
			// the screen open with the toast.
			result.putExtra(valueKey, Float.parseFloat(inputField.getText().toString()));
			return true;
		} catch (NumberFormatException e) {
			Toast.makeText(this, getString(R.string.invalid_number_string), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
