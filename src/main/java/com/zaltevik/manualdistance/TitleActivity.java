/*
 * Shows one text field prefilled from the starting intent's extra under valueKey and returns the
 * edited value on OK. Subclasses change valueKey in their constructors and override putValue to
 * check and convert the entry. Cancel always finishes with RESULT_CANCELED; OK finishes only when
 * putValue accepts.
 */
package com.zaltevik.manualdistance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the measurement's title: the value comes in and, on OK, goes back under the same extra.
 * RefLengthActivity and RefDistanceActivity are this screen for a number.
 */
public class TitleActivity extends Activity implements View.OnClickListener {
	/**
	 * Field initialisers run before a subclass constructor body, so a subclass can overwrite this
	 * default.
	 */
	protected String valueKey = ManualDistanceActivity.TITLE_NAME;
	protected EditText inputField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_layout);
		inputField = findViewById(R.id.input_field);
		// String.valueOf turns a float extra such as 2.5f into "2.5", so this one line prefills
		// both text and number screens.
		inputField.setText(String.valueOf(getIntent().getExtras().get(valueKey)));
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}
	
	public void onClick(View v) {
		if(v.getId() == R.id.ok_button) {
			Intent result = new Intent();
			// A refused value returns before setResult and finish, so the screen stays open and no
			// result is set.
			if(!putValue(result)) {
				return;
			}
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	// false keeps the screen open
	protected boolean putValue(Intent result) {
		result.putExtra(valueKey, inputField.getText().toString());
		return true;
	}
}
