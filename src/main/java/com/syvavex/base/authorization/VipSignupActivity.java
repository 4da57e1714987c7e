/*
 * Collects the details for a VIP registration on one form and sends them to the server. Country,
 * US state, gender and secret question are chosen in pop-up dialogs, and the chosen label is
 * stored as the text of the matching button. onCreate binds the views and then calls initPickers,
 * which builds each dialog once and attaches it to its button. The submit handler checks the
 * button texts and edit fields, then an AsyncTask sends a "vip_register" request off the main
 * thread. The returned code leads to either a success dialog that starts a login or an error
 * message.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipSignupActivity extends BaseActivity {
	/**
	 * The picker buttons also hold the chosen values: validation and the request read their text,
	 * so an empty label means nothing was picked.
	 */
	Button confirmButton, genderButton, countryButton, stateButton, secretQuestionButton, termsButton;
	EditText firstNameEdit, lastNameEdit, emailEdit, emailConfirmEdit, answerEdit, cityEdit, addressEdit, postalCodeEdit, provinceEdit;
	String[] genderList;
	CheckBox termsCheckBox;
	FrameLayout cityFrame, addressFrame, stateFrame, provinceFrame, postalCodeFrame;
	TextView postalCodeLabel;
	/**
	 * Each adapter holds both its list and the picker's current position, and the dialog's OK
	 * handler reads that position.
	 */
	Adapter countryAdapter;
	Adapter stateAdapter;
	CenteredListView countryPicker, statePicker;
	String termsUrl = ""; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.complete_registration_layout);	
		
		// The order here is the order shown in the gender dialog, and the request sends only the
		// first character of the chosen label.
		genderList = new String [] { getString(R.string.male), getString(R.string.female)};
		
		confirmButton = (Button) findViewById(R.id.confirmButton);
		genderButton = (Button) findViewById(R.id.genderButton);
		countryButton = (Button) findViewById(R.id.countryButton);
		stateButton = (Button) findViewById(R.id.stateButton);
		secretQuestionButton = (Button) findViewById(R.id.secretQuestionButton);
		termsButton = (Button) findViewById(R.id.termsButton);
		
		firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText) findViewById(R.id.lastNameEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		emailConfirmEdit = (EditText) findViewById(R.id.emailConfirmEdit);
		answerEdit = (EditText) findViewById(R.id.answerEdit);
		cityEdit = (EditText) findViewById(R.id.cityEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);
		provinceEdit = (EditText) findViewById(R.id.provinceEdit);
	
		termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);
		
		postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);
		
		cityFrame = (FrameLayout) findViewById(R.id.cityFrame);
		addressFrame = (FrameLayout) findViewById(R.id.addressFrame);
		stateFrame = (FrameLayout) findViewById(R.id.stateFrame);
		provinceFrame = (FrameLayout) findViewById(R.id.provinceFrame);
		postalCodeFrame = (FrameLayout) findViewById(R.id.postalCodeFrame);
		
		// Gender is a button and not a text field, so finishing the last name moves input on by
		// hiding the keyboard and opening the gender dialog.
		lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME actions may arrive with a null event, so the Enter check tests for null
				// first, and it reacts only to ACTION_DOWN so a single key press does not fire
				// twice.
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

					genderButton.performClick();
					handled = true;
				}
				return handled;
			}
		});		
		
		// Must run after the views above are bound, because it sets click listeners on those
		// buttons.
		initPickers();
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
	
	public void cancelButtonClick(View currentView) {
		finish();
	}
	
	/**
	 * Takes a View so the layout can bind it as a click handler; each check runs only if the ones
	 * before it passed, so only the first failure's message is shown.
	 */
	public void sumbitButtonClick(View currentView) {
		boolean validation = true;
		String error = "";
		
		//First Name
		//Last Name
		//*Email
		//*Confirm Email
		//Answer to secret question
		//Gender
		//City
		//Address
		//Country
		//*Check box agreement
		
		// Validating all fields
		if( genderButton.getText().length() <= 0 || countryButton.getText().length() <= 0 || secretQuestionButton.getText().length() <= 0 
				|| firstNameEdit.getText().length() <= 0 || lastNameEdit.getText().length() <= 0 || emailEdit.getText().length() <= 0 
				|| emailConfirmEdit.getText().length() <= 0 || answerEdit.getText().length() <= 0 || cityEdit.getText().length() <= 0 
				|| addressEdit.getText().length() <= 0) {
			// State, province and postal code are not part of this required-field check.
			validation = false;
			error = getResources().getString(R.string.vip_signup_validation);
		}
		// Confirming email
		if(validation && !emailConfirmEdit.getText().toString().equals(emailEdit.getText().toString())) {
			validation = false;
			error = getResources().getString(R.string.vip_signup_validation2);
		}
		// Agreement
		if(validation && !termsCheckBox.isChecked()) {
			validation = false;
			error = getResources().getString(R.string.vip_signup_validation3);
		}
		
		if(validation) {
			
			new AsyncTask<Void, Void, Map<String, String>>() {
				private ProgressDialog dialog;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// Shown until onPostExecute dismisses it, on success and on failure alike.
					dialog = SafeProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
				}
				
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					
					// The button holds the country's display name, and CountriesManager turns it
					// back into the code the server expects.
					String countryCode = CountriesManager.getCode(countryButton.getText().toString());
					int question = -1;
					
					// Maps the shown question text back to its server index by scanning the whole
					// list; if nothing matches, -1 is sent, and if a label appears twice, the last
					// match wins.
					for(int i = 0; i < ManageAccountActivity.secretQuestionsList.length; i++) {
						if(ManageAccountActivity.secretQuestionsList[i].compareTo(secretQuestionButton.getText().toString()) == 0) {
							question = ManageAccountActivity.secretQuestionIndexes[i];
						}
					}
					
					Map<String, String> params2 = new HashMap<String, String>();
					
					params2.put("first_name", firstNameEdit.getText().toString());
					params2.put("last_name", lastNameEdit.getText().toString());
					// Sends one letter of the localized label, for example "M" for "Male";
					// validation has already made sure the label is not empty.
					params2.put("gender", genderButton.getText().toString().substring(0, 1));
					params2.put("country", countryCode);
					params2.put("city", cityEdit.getText().toString());
					params2.put("address", addressEdit.getText().toString());
					// Both state and province are always sent, whatever frame is visible, so the
					// hidden one may carry an empty or earlier value.
					params2.put("state", stateButton.getText().toString());
					params2.put("province", provinceEdit.getText().toString());
					params2.put("zip", postalCodeEdit.getText().toString());
					params2.put("email", emailEdit.getText().toString());
					params2.put("question", Integer.toString(question));
					params2.put("answer", answerEdit.getText().toString());
					// Always 1, because submission only gets here once the terms box is checked.
					params2.put("terms",Integer.toString(1));
					
					// Any exception is swallowed and null is returned, which onPostExecute treats
					// as code 99, the generic failure.
					try {
						return ApiWrapper.requestAction("vip_register", params2);
					} catch (Exception e) {
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					
					dialog.dismiss();
					
					// A null result or a missing "code" entry becomes 99 and falls through to the
					// default message.
					int code = result != null && result.get("code") != null ? Integer.parseInt(result.get("code")) : 99;
					switch(code) {
					// Code 0 is success: a dialog that cannot be cancelled waits for OK, then logs
					// in with the user, password and session held by the shared HTTPClient
					// instance.
					case 0:
						AlertDialog.Builder infoPopup = new AlertDialog.Builder(VipSignupActivity.this);
				    	infoPopup.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {									
							public void onClick(DialogInterface dialog, int id) {
								
								HTTPClient client = HTTPClient.getInstance();
								LoginTask task = new LoginTask(VipSignupActivity.this, currentTcpClient, client.getUser(), client.getPassword(), client.getSession(), null);
								task.setShowsProgressDialog();
								task.execute();
							}
						}).setMessage(R.string.vip_signup_congratulations)
						.setTitle(R.string.success).create().show();
				    	break;
					// Codes 33 and 38 get their own messages, for a bad email and a bad postal
					// code; every other code gets the generic one.
					case 33:
						MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_email);
						break;
					case 38:
						MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
						break;
					default:
						MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed);
						break;
					}
				}
				
			}.execute();
		} else {
			// The title is a literal string here, while the server-error paths above use
			// R.string.error.
			MessageBox.show(VipSignupActivity.this, "Error", error);
		}
	}

	public void termsButtonClick(View currentView) {
		Intent intent = new Intent(this, WebViewActivity.class);
		// Only the flag is passed, so WebViewActivity decides which terms address to load.
		intent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
		startActivity(intent);
	}
	
	public void codeClick(View currentView) {
		// Opens the confirmation screen without checking or passing any data from this form.
		startActivity(new Intent(this,ConfirmSignupActivity.class));
	}
	
	//SPINNERS
	
	private void initPickers() {
		
		// Country dialog
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The country and state dialogs each inflate their own copy of the same list layout, so
		// the two pickers are separate views even though both use the yearPicker id.
		LayoutInflater inflater = LayoutInflater.from(this);
		View content = inflater.inflate(R.layout.centered_list_layout, null);
		
		countryPicker = (CenteredListView) content.findViewById(R.id.yearPicker);
				
		countryAdapter = new Adapter(this, CountriesManager.countryList());
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(DIPConvertor.dptopx(48));
		// The picker's selection and the adapter's position both start at 0, so pressing OK
		// without scrolling picks the first country.
		countryPicker.setSelectedIndex(0);
		countryAdapter.setCurrentPosition(0);
		countryPicker.setInfinite(false);
		
		builder.setCancelable(true);
		builder.setView(content);
		builder = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Uses the position saved by the item-selected listener below, not a selection
				// read from the list view.
				countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPosition()));
				
				// A case-insensitive match on "USA" shows the state picker and its postal label;
				// any other country shows the free-text province field and the other label.
				if(countryAdapter.getItem(countryAdapter.getCurrentPosition()).equalsIgnoreCase("USA")) {
					stateFrame.setVisibility(View.VISIBLE);
					provinceFrame.setVisibility(View.GONE);
					postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5_2));
				} else {
					provinceFrame.setVisibility(View.VISIBLE);
					stateFrame.setVisibility(View.GONE);
					postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
				}
				
				// Show other frames
				
				cityFrame.setVisibility(View.VISIBLE);
				// City, address and postal code stay hidden until some country is confirmed, so
				// the user cannot fill them in before choosing.
				addressFrame.setVisibility(View.VISIBLE);
				postalCodeFrame.setVisibility(View.VISIBLE);
			}
		}).setNegativeButton(R.string.cancel, null);

		
		final Dialog countryDialog = builder.create();
		
		// The adapter's stored position is the only record of the scrolled choice, so this
		// listener must keep it current for the OK handler.
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(CenteredListView centeredListView, int position) {
				countryAdapter.setCurrentPosition(position);
			}
		});
		
		// State dialog "US ONLY"
		
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		LayoutInflater inflater2 = LayoutInflater.from(this);
		View content2 = inflater2.inflate(R.layout.centered_list_layout, null);
		
		statePicker = (CenteredListView) content2.findViewById(R.id.yearPicker);
				
		// Built the same way as the country dialog, but its OK only sets the state text and
		// changes no visibility.
		stateAdapter = new Adapter(this, CountriesManager.USAStates());
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(DIPConvertor.dptopx(48));
		statePicker.setSelectedIndex(0);
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);
		
		builder2.setCancelable(true);
		builder2.setView(content2);
		builder2 = builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPosition()));
			}
		}).setNegativeButton(R.string.cancel, null);

		
		final Dialog stateDialog = builder2.create();
		
		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(CenteredListView centeredListView, int position) {
				stateAdapter.setCurrentPosition(position);
			}
		});
		
		// Gender dialog
		
		final AlertDialog genderDialog = new AlertDialog.Builder(this).setSingleChoiceItems(this.genderList,
				-1,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog,
							int which) {
						// which indexes genderList; -1 above means nothing is preselected, and the
						// dialog closes on the tap because there is no OK button.
						genderButton.setText(genderList[which]);
						dialog.dismiss();
					}
				}).create();
		
		// Secret question dialog
		
		final AlertDialog questionDialog = (new AlertDialog.Builder(this)).setSingleChoiceItems(ManageAccountActivity.secretQuestionsList,
				-1,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog,
							int which) {
						// Stores the question text, which submission later matches back to a
						// server index through secretQuestionIndexes.
						secretQuestionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
						dialog.dismiss();
					}
				}).create();
		
		// Initializing OnClickListeners
		
		countryButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each dialog is created once and shown again on each click, so a picker reopens
				// at the last position the user scrolled to.
				countryDialog.show();
			}
		});
		
		stateButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				stateDialog.show();
			}
		});
		
		secretQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				questionDialog.show();
			}
		});
		
		genderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				genderDialog.show();
			}
		});
	}
	
	/**
	 * An ArrayAdapter that keeps a separate chosen position for the scrolling picker, because the
	 * OK handlers read the choice from here.
	 */
	private class Adapter extends ArrayAdapter<String> {
		/**
		 * Defaults to 0 until setCurrentPosition is called.
		 */
		int position; 
		public Adapter( Context context,List<String> list) {
			super(context, R.layout.year_list_cell , list);
			
		}
		public int getCurrentPosition() {
			return position;
		}
		public void setCurrentPosition(int currentPosition) {
			position = currentPosition;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list supplies one, otherwise inflates string_list_cell;
			// because getView is overridden, the cell layout passed to super is never used for
			// drawing.
			StringListCell cell = (StringListCell) ((convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.string_list_cell,null));
			cell.setItem(getItem(position));
			return cell;
		}

	}
}
