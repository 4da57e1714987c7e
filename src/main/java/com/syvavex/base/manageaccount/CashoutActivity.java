/*
 * Lets a signed-in user see, create or withdraw a single pending cash-out request on the server.
 * Each time the screen resumes, RetrieveInfoTask fetches the current request with action
 * "cout_list". It then shows the amount input if there is no request id, or the pending-request
 * panel if there is one. sendRequest checks the amount and runs SendRequestTask, which switches to
 * the pending panel on success; cancelRequest runs CancelRequestTask on the stored pendingRequest,
 * which switches back to the input on success. All three tasks share the activity's views and the
 * pendingRequest field, do their network call in doInBackground and change the UI in
 * onPostExecute.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class CashoutActivity extends BaseActivity
{
    /**
     * Holds one cash-out request read from a server response map: the id under "wr", the date
     * under "tm" and the amount under "amt". A missing key leaves its field null, and a null map
     * makes the constructor throw a NullPointerException.
     */
    private static class CashOutRequest
    {
        public final String requestId;
        public final String requestDate;
        public final String requestAmount;

        public CashOutRequest(Map<String, String> parameters)
        {
            requestId = parameters.get("wr");
            requestDate = parameters.get("tm");
            requestAmount = parameters.get("amt");
        }
    }

    /**
     * The request shown in the pending panel, set by setPendingRequest and sent by cancelRequest.
     * It is null until a request is loaded or created, and null again after a successful cancel.
     */
    private CashOutRequest pendingRequest;

    private ProgressBar progressBar;
    private ViewGroup inputContainer;
    private EditText amountField;
    private ViewGroup pendingRequestContainer;
    private TextView amountValue;
    private TextView timeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashout_layout);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        inputContainer = (ViewGroup) findViewById(R.id.inputContainer);
        amountField = (EditText) findViewById(R.id.amountField);
        pendingRequestContainer = (ViewGroup) findViewById(R.id.pendingRequestContainer);
        amountValue = (TextView) findViewById(R.id.amountValue);
        timeValue = (TextView) findViewById(R.id.timeValue);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // All three areas are hidden before each reload, so only the one chosen from
        // RetrieveInfoTask's result becomes visible. The progress bar is shown again by that
        // task's onPreExecute.
        inputContainer.setVisibility(View.GONE);
        pendingRequestContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        new RetrieveInfoTask().execute();
    }

    /**
     * Stores the request and copies its amount and date into the pending panel. Passing null only
     * clears the field: the labels keep their old text, because the panel is hidden on that path.
     */
    private void setPendingRequest(CashOutRequest pendingRequest)
    {
        this.pendingRequest = pendingRequest;
        if (this.pendingRequest != null)
        {
            amountValue.setText(pendingRequest.requestAmount);
            timeValue.setText(pendingRequest.requestDate);
        }
    }

    /**
     * Click handler that parses the amount field and rejects anything under 2.0. Text that is not
     * a number, including an empty field, falls back to 0 and is also rejected. For example, "1.5"
     * and "abc" both show cashout_error4, while "2" or "10.25" go on to SendRequestTask.
     */
    public void sendRequest(View view)
    {
        float amount;
        try
        {
            amount = Float.parseFloat(amountField.getText().toString());
        }
        catch (NumberFormatException e)
        {
            amount = 0f;
        }
        if (amount < 2.0f)
        {
            MessageBox.show(this, R.string.error, R.string.cashout_error4);
            return ;
        }
        new SendRequestTask().execute(amount);
    }

    /**
     * Hands the stored request to CancelRequestTask. If nothing is pending, params[0] is null and
     * the field access throws inside the task's try block, so the user sees cashout_error5.
     */
    public void cancelRequest(View view)
    {
        new CancelRequestTask().execute(pendingRequest);
    }

    private class RetrieveInfoTask extends AsyncTask<Void, Void, CashOutRequest>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected CashOutRequest doInBackground(Void... params)
        {
            try
            {
                // A null response map or any network error makes the call or the constructor
                // throw. The catch turns that into a null result and the error dialog below.
                return new CashOutRequest(ApiWrapper.requestAction("cout_list", null));
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(CashOutRequest result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A failed load is treated as fatal: the dialog's OK button closes the activity
            // instead of leaving an empty screen.
            if (result == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(CashoutActivity.this);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.cashout_error2);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                });
                builder.create().show();
            }
            else
                if (TextUtils.isEmpty(result.requestId))
                {
                    // An empty or missing request id means nothing is pending, so the user may
                    // enter a new amount.
                    inputContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    // A request id means one is already pending, so the panel shows its amount and
                    // date instead of the input.
                    pendingRequestContainer.setVisibility(View.VISIBLE);
                    setPendingRequest(result);
                }

        }
    }

    private class SendRequestTask extends AsyncTask<Float, Void, CashOutRequest>
    {
        /**
         * Filled in doInBackground from the response's "code" and "descr". errorCode stays 0 if
         * the call fails before parsing, which is why onPostExecute also checks the result for
         * null.
         */
        private int errorCode;
        private String description;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = SafeProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
            dialog.setCancelable(false);
        }

        @Override
        protected CashOutRequest doInBackground(Float... params)
        {
            try
            {
                Map<String, String> parameters = new HashMap<String, String>();
                // The amount is sent through Float.toString, so an entry of 2 goes out as "2.0".
                parameters.put("amt", params[0].toString());
                Map<String, String> response = ApiWrapper.requestAction("cout_req", parameters);
                // A missing or non-numeric "code" makes parseInt throw; the catch then returns
                // null.
                errorCode = Integer.parseInt(response.get("code"));
                description = response.get("descr");
                return new CashOutRequest(response);
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(CashOutRequest result)
        {
            super.onPostExecute(result);
            dialog.dismiss();
            // Success needs both a parsed response and code 0. The response map itself is read as
            // the new pending request.
            if (result == null || errorCode != 0)
            {
                if (TextUtils.isEmpty(description))
                    description = getString(R.string.cashout_error1);

                // When the error response carries a date, the last-transaction label and that "tm"
                // value are appended after the description. The description is either the server's
                // or cashout_error1.
                if (result != null && !TextUtils.isEmpty(result.requestDate))
                    description += getString(R.string.cashout_last_transaction) + result.requestDate;
                MessageBox.show(CashoutActivity.this, R.string.error, description);
            }
            else
            {
                // On success the input is hidden and the new request is shown in the pending
                // panel.
                inputContainer.setVisibility(View.GONE);
                pendingRequestContainer.setVisibility(View.VISIBLE);
                setPendingRequest(result);
            }
        }
    }

    /**
     * Withdraws the given request by sending its id and date as "wr" and "tm" with action
     * "cout_req"; unlike SendRequestTask, it sends no "amt". On code 0 it clears pendingRequest
     * and returns the screen to the amount input.
     */
    private class CancelRequestTask extends AsyncTask<CashOutRequest, Void, Map<String, String>>
    {
        private int errorCode;
        private String description;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = SafeProgressDialog.show(CashoutActivity.this, getString(R.string.VARI_PLEASE_WAIT), null);
            dialog.setCancelable(false);
        }

        @Override
        protected Map<String, String> doInBackground(CashOutRequest... params)
        {
            try
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("wr", params[0].requestId);
                parameters.put("tm", params[0].requestDate);
                Map<String, String> response = ApiWrapper.requestAction("cout_req", parameters);
                errorCode = Integer.parseInt(response.get("code"));
                description = response.get("descr");
                return response;
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> result)
        {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result == null || errorCode != 0)
            {
                // cashout_error5 is used only when the server gave no description or the call
                // failed.
                if (TextUtils.isEmpty(description))
                    description = getString(R.string.cashout_error5);

                MessageBox.show(CashoutActivity.this, R.string.error, description);
            }
            else
            {
                inputContainer.setVisibility(View.VISIBLE);
                pendingRequestContainer.setVisibility(View.GONE);
                setPendingRequest(null);
            }
        }
    }

    /**
     * Overrides the base activity's check with a constant true.
     */
    @Override
    public boolean isAuthorizationRequires()
    {
        return true;
    }
}
