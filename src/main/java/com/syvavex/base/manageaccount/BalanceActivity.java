/*
 * Shows an account statement for a chosen date range as a list, with a balance header and footer
 * totals. onCreate builds the list with its header and footer, wires the two date dialogs and
 * loads the last three days. onSubmit reads both date pickers and calls refresh, which starts a
 * GetBalanceTask. That task requests "account_statement" in the background with the range split
 * into year, month and day parameters. Back on the main thread it parses the returned rows into
 * BalanceItem objects, sums credits and debits, and fills the adapter and labels. Tapping a match
 * or virtual-goods row opens its details in WebViewActivity, with the user and session carried in
 * the URL.
 */
package com.syvavex.base.manageaccount;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItem;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItemType;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends ListActivity {

    /**
     * Shared by every instance; it formats as abbreviated month, two-digit day and four-digit
     * year. SimpleDateFormat is not thread-safe, and every use shown here runs on the main thread
     * (dialog clicks and onPostExecute).
     */
    static SimpleDateFormat df;

    static {
        // The locale comes from a string resource, so dates follow the app's translation rather
        // than the device setting.
        String locale = BaseApplication.getInstance().getString(R.string.locale);
        df = new SimpleDateFormat("MMM dd yyyy", new Locale(locale));
        df.setTimeZone(TimeZone.getDefault());
    }

    /**
     * The pickers are not part of the layout: they live inside the dialogs built in initControls
     * and hold the range that onSubmit sends.
     */
    DatePicker startDatePicker, endDatePicker;
    EditText startEdit, endEdit;
    TextView totalLabel, addedTitcketsLabel, withdrawnTitcketsLabel, headerText;
    ListView lv;
    /**
     * Backing list given to the adapter; ArrayAdapter.clear and add change it in place.
     */
    List<BalanceItem> list;
    Adapter adapter;
    /**
     * Always the most recently started task; onPause cancels only this one.
     */
    GetBalanceTask async;
    MainHallActivity instanceMainHallActivity;
    PurchaseHelper mPurchaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_layout);

        lv = (ListView) findViewById(android.R.id.list);
        // The header and footer are added before the adapter is set below, as older Android
        // versions require.
        View lvHeader = LayoutInflater.from(this).inflate(R.layout.balance_list_header, null);
        lv.addHeaderView(lvHeader);

        View lvFooter = LayoutInflater.from(this).inflate(R.layout.balance_list_footer, null);
        // The footer's own no-op listener takes its taps, so they are not delivered as row clicks.
        lvFooter.setClickable(true);
        lvFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // swallows clicks on the footer
            }
        });

        lv.addFooterView(lvFooter);

        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list positions include the header view
                position -= lv.getHeaderViewsCount();
                // With one header, a tap on the first data row arrives as 1 and becomes 0. A tap
                // on the header becomes -1 and a tap on the footer becomes getCount(), and both
                // are ignored.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }

                HTTPClient client = HTTPClient.getInstance();
                BalanceItem item = adapter.getItem(position);
                String url;

                // Only MATCH and VIRTUAL_GOODS rows open a page; TOURNEY and UNKNOWN rows do
                // nothing.
                switch (item.getType()) {
                    case MATCH:
                        // The id, user and session are URL-encoded so that characters such as & or
                        // spaces cannot break the query string.
                        url = String.format(
                                "https://www.tablehall.example/cgi-bin/show_mt.plx?tid=%s&partner=GC&a_usr=%s&a_sid=%s",
                                URLEncoder.encode(item.getId()), URLEncoder.encode(client.getUser()),
                                URLEncoder.encode(client.getSession()));
                        Intent intent = new Intent(BalanceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;

                    case VIRTUAL_GOODS:
                        url = String.format("https://www.tablehall.example/cgi-bin/vgoodinfo.plx?id=%s&a_usr=%s&a_sid=%s",
                                URLEncoder.encode(item.getId()), URLEncoder.encode(client.getUser()),
                                URLEncoder.encode(client.getSession()));
                        Intent intent2 = new Intent(BalanceActivity.this, WebViewActivity.class);
                        intent2.putExtra("url", url);
                        startActivity(intent2);
                        break;
                }
            }
        });

        list = new ArrayList<BalanceItem>();
        adapter = new Adapter(this, list);
        setListAdapter(adapter);

        // Must run before firstUpdate, which calls init on the pickers created here.
        initControls();
        firstUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) makes the task's onCancelled run instead of onPostExecute, and that
        // dismisses the progress dialog.
        async.cancel(true);
    }

    /**
     * Finds the labels, colours the withdrawn total opaque red and the added total opaque green,
     * and wraps each new DatePicker in a cancellable dialog. Tapping a text field shows its
     * dialog, and OK writes the picked date into that field.
     */
    private void initControls() {
        headerText = (TextView) findViewById(R.id.balance_header_text);
        startEdit = (EditText) findViewById(R.id.startEdit);
        endEdit = (EditText) findViewById(R.id.endEdit);
        addedTitcketsLabel = (TextView) findViewById(R.id.addedTitcketsLabel);
        withdrawnTitcketsLabel = (TextView) findViewById(R.id.withdrawnTitcketsLabel);
        totalLabel = (TextView) findViewById(R.id.totalLabel);

        withdrawnTitcketsLabel.setTextColor(0xFFF00000);
        addedTitcketsLabel.setTextColor(0xFF008000);

        startDatePicker = new DatePicker(this);
        endDatePicker = new DatePicker(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(startDatePicker);
        builder.setTitle(R.string.from);
        final Dialog startDialog = builder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Date constructor takes the year minus 1900 and a zero-based month,
                        // which DatePicker.getMonth already returns. So a picker year Y is passed
                        // as Y - 1900.
                        Date d = new Date(startDatePicker.getYear() - 1900, startDatePicker.getMonth(), startDatePicker.getDayOfMonth());
                        // Only the text changes here; onSubmit reads the range from the picker
                        // itself, so this field is for display.
                        startEdit.setText(df.format(d.getTime()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(endDatePicker);
        builder.setTitle(R.string.To);
        final Dialog endDialog = builder
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date d = new Date(endDatePicker.getYear() - 1900, endDatePicker.getMonth(), endDatePicker.getDayOfMonth());
                        endEdit.setText(df.format(d.getTime()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        startEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });

        endEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });
    }

    /**
     * Builds the range from the pickers, not from the text fields, and reloads. GregorianCalendar
     * takes the same zero-based month that DatePicker returns.
     */
    public void onSubmit(View view) {
        Calendar dStart = new GregorianCalendar(startDatePicker.getYear(),
                startDatePicker.getMonth(), startDatePicker.getDayOfMonth());

        Calendar dEnd = new GregorianCalendar(endDatePicker.getYear(),
                endDatePicker.getMonth(), endDatePicker.getDayOfMonth());

        refresh(dStart, dEnd);
    }

    /**
     * The default range runs from three days ago to today: opened on the 10th, the pickers show
     * the 7th and the 10th. Calendar.add rolls across month and year boundaries, so on the 2nd the
     * start falls in the previous month. The null listeners mean that moving a picker triggers
     * nothing by itself.
     */
    private void firstUpdate() {
        Calendar d = new GregorianCalendar();
        Calendar prevD = new GregorianCalendar();
        prevD.add(Calendar.DATE, -3);
        startDatePicker.init(prevD.get(Calendar.YEAR), prevD.get(Calendar.MONTH), prevD.get(Calendar.DATE), null);
        endDatePicker.init(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), null);
        refresh(prevD, d);
    }

    /**
     * A new task is created on each call because an AsyncTask can execute only once.
     */
    public void refresh(Calendar dateStart, Calendar dateEnd) {
        async = new GetBalanceTask();
        async.execute(dateStart, dateEnd);
    }

    /**
     * Constructing the helper with this activity is the whole action; its result comes back
     * through onActivityResult.
     */
    public void buyTickets(View v) {
        mPurchaseHelper = new PurchaseHelper(this, this,
                BaseApplication.getInstance().getBillingApiKey());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded, and it uses the helper that buyTickets created.
        if (requestCode == 10001) {
            mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the dates it was given so onPostExecute can display them. The progress dialog shown in
     * onPreExecute is dismissed in onCancelled or onPostExecute.
     */
    private class GetBalanceTask extends AsyncTask<Calendar, Void, Map<String, String>> {

        ProgressDialog pD;
        Calendar dateStart;
        Calendar dateEnd;

        @Override
        protected void onPreExecute() {
            pD = SafeProgressDialog.show(BalanceActivity.this, getString(R.string.loading),
                    getString(R.string.wait));
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(Calendar... params) {

            dateStart = params[0];
            dateEnd = params[1];

            // Calendar.MONTH is zero-based, hence the +1: January, held as 0, is sent as "1".
            Integer fy = new Integer(dateStart.get(Calendar.YEAR));
            Integer fm = new Integer(dateStart.get(Calendar.MONTH) + 1);
            Integer fd = new Integer(dateStart.get(Calendar.DAY_OF_MONTH));

            Integer ty = new Integer(dateEnd.get(Calendar.YEAR));
            Integer tm = new Integer(dateEnd.get(Calendar.MONTH) + 1);
            Integer td = new Integer(dateEnd.get(Calendar.DAY_OF_MONTH));

            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("fy", fy.toString());
            urlParams.put("ty", ty.toString());
            urlParams.put("fm", fm.toString());
            urlParams.put("tm", tm.toString());
            urlParams.put("fd", fd.toString());
            urlParams.put("td", td.toString());

            // Any exception from the request is swallowed and becomes null, which onPostExecute
            // reports as a retry error.
            try {
                return ApiWrapper.requestAction(
                        "account_statement", urlParams);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            pD.dismiss();
        }

        @SuppressLint("StringFormatMatches")
        @Override
        protected void onPostExecute(Map<String, String> res) {
            super.onPostExecute(res);
            pD.dismiss();

            if (res == null) {
                MessageBox.show(BalanceActivity.this, R.string.error, R.string.try_again);
                return;
            }
            // A "code" of 0 means success; any other value shows the server's "descr" text
            // instead.
            int error_code = Integer.parseInt(res.get("code"));

            if (error_code != 0) {
                MessageBox.show(BalanceActivity.this, R.string.error, res.get("descr"));
                return;
            }

            // The old rows are cleared before parsing, so a JSON failure leaves only the rows
            // parsed before it.
            adapter.clear();

            String fromStamp = "";
            String toStamp = "";

            // Positive amounts go to the added total and zero or negative ones to the withdrawn
            // total. Amounts 5, -2 and 0 give added 5 and withdrawn -2, so the withdrawn total is
            // never positive.
            double addedTicketsAmount = 0;
            double withdrawnTicketsAmount = 0;

            List<BalanceItem> items = new ArrayList<BalanceItem>();
            boolean first = true;

            try {
                JSONArray rows = new JSONArray(res.get("rows"));
                for (int i = 0; i < rows.length(); ++i) {
                    JSONObject json = rows.getJSONObject(i);

                    // rows may come without the type property
                    BalanceItemType type = BalanceItemType.UNKNOWN;
                    if (!json.isNull("type"))
                        type = BalanceItemType.fromString(json.getString("type"));

                    BalanceItem item = new BalanceItem(json.getString("event_id"),
                            json.getString("description"), String.format("%s %s, %s",
                                    getString(R.string.account_statement_time), json.getString("date"),
                                    json.getString("time")), json.getString("amount"),
                            String.format("%s %s", getString(R.string.account_statement_balance),
                                    json.getString("acct_stamp")), type);

                    items.add(item);

                    if (json.getDouble("amount") > 0)
                        addedTicketsAmount += json.getDouble("amount");
                    else
                        withdrawnTicketsAmount += json.getDouble("amount");

                    // fromStamp keeps the first row's acct_stamp and toStamp the last row's. The
                    // header pairs dateStart with toStamp and dateEnd with fromStamp. With no
                    // rows, both stay empty.
                    if (first) {
                        fromStamp = json.getString("acct_stamp");
                        first = false;
                    }

                    toStamp = json.getString("acct_stamp");
                }
                headerText.setText(String.format(getResources().getString(R.string.balance_header2),
                        df.format(dateStart.getTime()), toStamp, df.format(dateEnd.getTime()), fromStamp));

                Log.d(df.format(dateStart.getTime()));

                // The fields are rewritten from the task's own dates so they match the range
                // actually shown.
                startEdit.setText(df.format(dateStart.getTime()));
                endEdit.setText(df.format(dateEnd.getTime()));

                // The total shows the number of rows, not an amount.
                totalLabel.setText(String.format(getResources().getString(R.string.balance_footer1), rows.length()));
                addedTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer2), addedTicketsAmount));
                withdrawnTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer3),
                        withdrawnTicketsAmount));

            } catch (JSONException e) {
                if (Log.LOG_ENABLED) {
                    Log.d("Cannot get account statement");
                    e.printStackTrace();
                }
                MessageBox.show(BalanceActivity.this, R.string.error, R.string.try_again);
            }
            // Items are added after the try, so rows parsed before a JSON error are still listed.
            for (BalanceItem item : items) {
                adapter.add(item);
            }
        }
    }

    /**
     * Each row is a BalanceCell reused through convertView. The root of the balance_cell layout
     * must be a BalanceCell, or the cast fails.
     */
    private class Adapter extends ArrayAdapter<BalanceItem> {

        public Adapter(Context context, List<BalanceItem> objects) {
            super(context, R.layout.balance_cell, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BalanceCell balanceCell;
            if (convertView != null) {
                balanceCell = (BalanceCell)convertView;
            } else {
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent, so the layout's root layout parameters are not
                // applied from a parent here.
                balanceCell = (BalanceCell) inflater.inflate(R.layout.balance_cell, null);
            }
            BalanceItem balance = getItem(position);
            balanceCell.setBalance(balance);
            return balanceCell;
        }
    }

}
