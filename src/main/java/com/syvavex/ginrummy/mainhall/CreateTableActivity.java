/*
 * Edits table options. onCreate starts from DEFAULT_OPTIONS when given, retitling the screen, or
 * from builder defaults, then fills the radio group, text fields and checkboxes. okButtonClick
 * writes the controls back into the same options object, keeping the old value for any field that
 * does not parse as an integer, and returns it as the activity result. Cancel finishes without
 * setting a result.
 */
package com.syvavex.ginrummy.mainhall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Mode;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.R;

/**
 * Edits the options of a new table (from the main hall) or of the open table (extra "DEFAULT_OPTIONS").
 * Returns RESULT_OK with the options in the extra "TABLE_OPTIONS".
 */
public class CreateTableActivity extends BaseActivity {

	/** Knock limit sent as minPoints for the MAX game type. */
	private static final int MAX_KNOCK_POINTS = 10;

	/**
	 * Edited in place by okButtonClick and returned whole, so fields this screen does not show
	 * keep their incoming values.
	 */
	private TableOptions options;
	private RadioGroup gameTypeGroup;
	private EditText pointsEdit;
	private EditText timePerMoveEdit;
	private EditText ticketsEdit;
	private CheckBox ratedCheckBox;
	private CheckBox inviteOnlyCheckBox;
	private CheckBox noWatchersCheckBox;
	private CheckBox loserDealsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_table_layout);

		TableOptions defaultOptions = (TableOptions) getIntent().getSerializableExtra("DEFAULT_OPTIONS");
		options = defaultOptions != null ? new TableOptions(defaultOptions) : new TableOptions.Builder().create();
		if (defaultOptions != null) {
			((TextView) findViewById(R.id.createTableTitle)).setText(R.string.menu_options);
		}

		gameTypeGroup = (RadioGroup) findViewById(R.id.gameTypeGroup);
		((RadioButton) findViewById(R.id.gameTypeGin)).setText(Ginrummy.GameType.GIN.titleResShort);
		((RadioButton) findViewById(R.id.gameTypeOkl)).setText(Ginrummy.GameType.OKL.titleResShort);
		((RadioButton) findViewById(R.id.gameTypeMax)).setText(Ginrummy.GameType.MAX.titleResShort);
		pointsEdit = (EditText) findViewById(R.id.pointsEdit);
		timePerMoveEdit = (EditText) findViewById(R.id.timePerMoveEdit);
		ticketsEdit = (EditText) findViewById(R.id.ticketsEdit);
		ratedCheckBox = (CheckBox) findViewById(R.id.ratedCheckBox);
		inviteOnlyCheckBox = (CheckBox) findViewById(R.id.inviteOnlyCheckBox);
		noWatchersCheckBox = (CheckBox) findViewById(R.id.noWatchersCheckBox);
		loserDealsCheckBox = (CheckBox) findViewById(R.id.loserDealsCheckBox);

		// game type as ginrummy.model.Table reads it: 0 - GIN, -1 - OKL, else MAX
		gameTypeGroup.check(options.minPoints == 0 ? R.id.gameTypeGin : options.minPoints == -1 ? R.id.gameTypeOkl : R.id.gameTypeMax);
		pointsEdit.setText(String.valueOf(options.maxPoints));
		timePerMoveEdit.setText(String.valueOf(options.timePerMove));
		// cost is kept in half tickets
		ticketsEdit.setText(String.valueOf(options.cost / 2));
		// In free-only mode the row is hidden, but the field still holds cost / 2, so
		// okButtonClick leaves cost unchanged.
		if (Mode.getCurrentMode() == Mode.ONLY_FREE) {
			findViewById(R.id.ticketsRow).setVisibility(View.GONE);
		}
		ratedCheckBox.setChecked(options.ratingGame);
		inviteOnlyCheckBox.setChecked(options.inviteOnly);
		noWatchersCheckBox.setChecked(options.noWatchers);
		loserDealsCheckBox.setChecked(options.getSign(TableOptions.Sign.LOSDEAL));
	}

	public void okButtonClick(View view) {
		int gameType = gameTypeGroup.getCheckedRadioButtonId();
		if (gameType == R.id.gameTypeGin) {
			options.minPoints = 0;
		} else if (gameType == R.id.gameTypeOkl) {
			options.minPoints = -1;
		} else if (options.minPoints <= 0) {
			options.minPoints = MAX_KNOCK_POINTS;
		}
		// Empty or non-numeric text keeps the old value; negative numbers parse and are accepted.
		options.maxPoints = parse(pointsEdit, options.maxPoints);
		options.timePerMove = parse(timePerMoveEdit, options.timePerMove);
		int tickets = parse(ticketsEdit, options.cost / 2);
		// Cost is rewritten only when the ticket count changed, so an odd cost such as 5 (shown as
		// 2) survives an untouched field instead of becoming 4.
		if (tickets != options.cost / 2) {
			options.cost = tickets * 2;
		}
		options.ratingGame = ratedCheckBox.isChecked();
		options.inviteOnly = inviteOnlyCheckBox.isChecked();
		options.noWatchers = noWatchersCheckBox.isChecked();
		options.setSign(TableOptions.Sign.LOSDEAL, loserDealsCheckBox.isChecked());

		Intent intent = new Intent();
		intent.putExtra(MainHallActivity.INTENT_EXTRA_TABLE_OPTIONS, options);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelButtonClick(View view) {
		// No setResult is called, so the caller receives RESULT_CANCELED.
		finish();
	}

	/**
	 * Trims the text first. Empty text, non-digits or a number outside the int range all throw
	 * NumberFormatException and return the default.
	 */
	private static int parse(EditText edit, int defaultValue) {
		try {
			return Integer.parseInt(edit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}
}
