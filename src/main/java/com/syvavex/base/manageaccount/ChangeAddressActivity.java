/*
 * Edits the user's postal address and sends it to the server with action "change_address".
 * initControls binds the views and fills them from the launching intent's extras. initPickers
 * builds two list dialogs, one for country and one for US state, which open from the country and
 * state buttons. Choosing USA shows the state picker and hides the free-text province field; any
 * other country does the reverse, and the submit task chooses its request fields by the same rule.
 * On code 0 the activity returns RESULT_OK with a refresh flag and closes; known error codes map
 * to specific messages.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeAddressActivity extends BaseActivity {

    /**
     * The country button's text doubles as the chosen country name: the picker writes it and the
     * submit task reads it back.
     */
    Button countryButton;
    Button stateButton;
    EditText cityEdit;
    EditText provinceEdit;
    EditText postalCodeEdit;
    EditText addressEdit;
    TextView postalCodeLabel;
    FrameLayout provinceFrame;
    FrameLayout stateFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_address_layout);

        initControls();
        initPickers();
    }

    /**
     * Click handler that collects the form in a background task and posts it. The country button's
     * text is converted to a code through CountriesManager before sending.
     */
    public void sumbitButtonClick(View view) {
        new AsyncTask<Void, Void, Map<String, String>>() {
            ProgressDialog d;
            @Override
            protected Map<String, String> doInBackground(Void... voids) {
                String countryCode = CountriesManager.getCode(countryButton.getText().toString());
                Map<String, String> params = new HashMap<String, String>();
                params.put("country", countryCode);
                params.put("street", addressEdit.getText().toString());
                params.put("city", cityEdit.getText().toString());
                params.put("zip", postalCodeEdit.getText().toString());
                // The country text decides the address shape. "USA" sends region "us" with the
                // state button's text; anything else sends region "int" with the province field.
                // So a request carries either state or province, never both.
                if (countryButton.getText().toString().equals("USA")) {
                    params.put("region", "us");
                    params.put("state", stateButton.getText().toString());
                } else {
                    params.put("region", "int");
                    params.put("province", provinceEdit.getText().toString());
                }
                // Any exception from the call becomes a null result, which onPostExecute treats as
                // code 99.
                try {
                    return ApiWrapper.requestAction("change_address", params);
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                d = ProgressDialog.show(ChangeAddressActivity.this, null, getString(R.string.wait));
            }

            @Override
            protected void onPostExecute(Map<String, String> results) {
                super.onPostExecute(results);
                d.dismiss();

                // 99 is the fallback when there is no response or no "code" key, and it reaches
                // the default try-again message.
                int code = 99;
                if (results != null && results.get("code") != null)
                    code = Integer.parseInt(results.get("code"));
                switch (code) {
                    case 0:
                        // Success passes back a result intent with EXTRA_ACTIVITY_REFRESH set to
                        // true and closes this screen.
                        Intent intent = new Intent(ChangeAddressActivity.this, ManageAccountActivity.class);
                        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    // Code 14 is reported as a bad postal code; 13 and 15 share the wrong-address
                    // message.
                    case 14:
                        MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.change_address_error_wrong_zip);
                        break;
                    case 13:
                    case 15:
                        MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.change_address_error_wrong_address);
                        break;
                    default:
                        MessageBox.show(ChangeAddressActivity.this, R.string.error, R.string.try_again);
                        break;
                }
            }
        }.execute();
    }

    private void initControls() {
        countryButton = (Button) findViewById(R.id.countryButton);
        stateButton = (Button) findViewById(R.id.stateButton);
        cityEdit = (EditText) findViewById(R.id.cityEdit);
        provinceEdit = (EditText) findViewById(R.id.provinceEdit);
        postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);
        addressEdit = (EditText) findViewById(R.id.addressEdit);
        postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);
        provinceFrame = (FrameLayout) findViewById(R.id.provinceFrame);
        stateFrame = (FrameLayout) findViewById(R.id.stateFrame);
        // getExtras is read without a null check, so this screen must be launched with the EXTRA_*
        // address values. EXTRA_COUNTRY in particular must be present, because equals is called on
        // it.
        Bundle bundle = getIntent().getExtras();
        countryButton.setText(bundle.getString("EXTRA_COUNTRY"));
        stateButton.setText(bundle.getString("EXTRA_STATE"));
        cityEdit.setText(bundle.getString("EXTRA_CITY"));
        provinceEdit.setText(bundle.getString("EXTRA_PROVINCE"));
        addressEdit.setText(bundle.getString("EXTRA_ADDRESS"));
        countryButton.setText(bundle.getString("EXTRA_COUNTRY"));
        // Only the USA case changes visibility here; for any other country the two frames keep the
        // visibility the layout gives them.
        if (bundle.getString("EXTRA_COUNTRY").equals("USA")) {
            postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
            stateFrame.setVisibility(View.VISIBLE);
            provinceFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolling pickers and their adapters. Each adapter remembers the last item its picker
     * reported, and the dialog's OK button reads that value.
     */
    CenteredListView countryPicker;
    CenteredListView statePicker;
    Adapter countryAdapter;
    Adapter stateAdapter;

    /**
     * Builds both dialogs once, up front, so a button click only shows an already created dialog.
     * Both pickers start at index 0 whatever the current button text is, and both are finite lists
     * with 48dp rows.
     */
    private void initPickers() {
        AlertDialog.Builder countryBuilder = new AlertDialog.Builder(this);
        View countryView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
        countryPicker = (CenteredListView) countryView.findViewById(R.id.yearPicker);
        countryAdapter = new Adapter(this, CountriesManager.countryList());
        countryPicker.setAdapter(countryAdapter);
        countryPicker.setCellHeight(DIPConvertor.dptopx(48));
        countryPicker.setSelectedIndex(0);
        countryAdapter.setCurrentPosition(0);
        countryPicker.setInfinite(false);

        countryBuilder.setCancelable(true);
        countryBuilder.setView(countryView);
        final Dialog countryDialog = countryBuilder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the selected country is copied to the button, and the form
                        // switches between state and province and relabels the postal-code field.
                        // Cancel leaves the button unchanged.
                        countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPosition()));
                        if (countryAdapter.getItem(countryAdapter.getCurrentPosition()).equals("USA")) {
                            stateFrame.setVisibility(View.VISIBLE);
                            provinceFrame.setVisibility(View.GONE);
                            postalCodeLabel.setText(getResources().getString(R.string.change_address_3));
                        } else {
                            provinceFrame.setVisibility(View.VISIBLE);
                            stateFrame.setVisibility(View.GONE);
                            postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Keeps the adapter's position in step with the picker as the user scrolls, because the OK
        // handler reads the selection from the adapter, not from the picker.
        countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView picker, int item) {
                countryAdapter.setCurrentPosition(item);
            }
        });

        // Same construction for US states, filled from CountriesManager.USAStates; its OK handler
        // only sets the state button's text.
        AlertDialog.Builder stateBuilder = new AlertDialog.Builder(this);
        View stateView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
        statePicker = (CenteredListView) stateView.findViewById(R.id.yearPicker);
        stateAdapter = new Adapter(this, CountriesManager.USAStates());
        statePicker.setAdapter(stateAdapter);
        statePicker.setCellHeight(DIPConvertor.dptopx(48));
        statePicker.setSelectedIndex(0);
        stateAdapter.setCurrentPosition(0);
        statePicker.setInfinite(false);

        stateBuilder.setCancelable(true);
        stateBuilder.setView(stateView);
        final Dialog stateDialog = stateBuilder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPosition()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CenteredListView picker, int item) {
                stateAdapter.setCurrentPosition(item);
            }
        });


        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryDialog.show();
            }
        });

        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateDialog.show();
            }
        });
    }

    /**
     * String adapter that also stores its picker's current selection. Rows are StringListCell
     * views inflated from string_list_cell and reused when possible; the row layout given to the
     * constructor is not used, because getView is overridden.
     */
    private class Adapter extends ArrayAdapter<String> {
        /**
         * Selection index, 0 until setCurrentPosition is called. getView's position parameter
         * shadows it and leaves it untouched.
         */
        int position;

        public Adapter(Context context, List<String> objects) {
            super(context, R.layout.year_list_cell, objects);
        }

        public int getCurrentPosition() {
            return position;
        }

        public void setCurrentPosition(int selection) {
            position = selection;
        }

        @Override
        public View getView(final int position, View oldConvertView, ViewGroup parent) {
            StringListCell view;
            if (oldConvertView != null) {
                // A recycled view is cast to StringListCell, which holds because this adapter only
                // ever creates that type.
                view = (StringListCell) oldConvertView;
            } else {
                view = (StringListCell) ChangeAddressActivity.this.getLayoutInflater().inflate(R.layout.string_list_cell, null);
            }
            view.setItem(getItem(position));
            return view;
        }
    }

    /**
     * Overrides the base activity's check with a constant true.
     */
    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }
}
