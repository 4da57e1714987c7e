package com.syvavex.base.invites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.utils.SortedTable;
import com.syvavex.base.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists pending invitations for the current connection; choosing one offers accept, decline or
 * do-not-disturb.
 */
public class InvitesActivity extends BaseActivity implements DataProvider.OnInvitationsListChangeListener {
    private Adapter adapter;

    private Button declineAllButton;
    private CheckBox doNotDisturbButton;
    private List<BaseTable> list;
    private ViewGroup rootElement;
    private SortedTable<BaseTable> mainTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invites_layout);
        initControls();
    }

    private void initControls() {
        Avatar.initAvatars(this);
        declineAllButton = (Button) findViewById(R.id.declineButton);
        doNotDisturbButton = (CheckBox) findViewById(R.id.disturbButton);
        final boolean doNotDisturb = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getDoNotDisturb();
        // Set before the listener is attached, so loading the stored state does not write it back.
        doNotDisturbButton.setChecked(doNotDisturb);
        doNotDisturbButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().setDoNotDisturb(isChecked);
            }
        });
        declineAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().clearInvites();
            }
        });
        list = new ArrayList<BaseTable>();
        rootElement = (ViewGroup) findViewById(R.id.rootElement);
        mainTable = (SortedTable<BaseTable>) LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainTable.getLayoutParams();
        layoutParams.weight = 100;
        // Zero height with weight 100 gives the table the space its siblings leave.
        layoutParams.height = 0;
        mainTable.setLayoutParams(layoutParams);

        adapter = new Adapter(this, list);
        // Inserted as the second child of the root, after the first existing child.
        rootElement.addView(mainTable, 1);
        mainTable.setAdapter(adapter);
        InviteRowHeader inviteRowHeader = (InviteRowHeader) LayoutInflater.from(this).inflate(R.layout.invites_table_row_header, null);
        // Needed before any header click, because the player comparators use this connection.
        inviteRowHeader.setCurrentTcpConnection(currentTcpClient);
        mainTable.setHeader(inviteRowHeader);
        // Index 0 puts the header above the list inside the table.
        mainTable.addView(inviteRowHeader, 0);
        mainTable.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseTable table = adapter.getItem(position);
                joinTable(table);
            }
        });
    }

    /**
     * The white player is preferred, then the black one; with neither, no dialog is shown.
     */
    private void joinTable(final BaseTable table) {
        Player boundedPlayer = null;
        if (table.getWhitePlayer() != null)
            boundedPlayer = table.getWhitePlayer();
        else if (table.getBlackPlayer() != null)
            boundedPlayer = table.getBlackPlayer();
        if (boundedPlayer == null) return;
        // The order of these items must match the switch cases 0, 1 and 2 below.
        String[] items = {
                getString(R.string.MB_ACCEPT),
                getString(R.string.MB_DECLINE),
                getString(R.string.MB_DONTDISTURB)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.invite_from), boundedPlayer.getName()));
        builder.setSingleChoiceItems(
                items,
                -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
                        switch (item) {
                            case 0:
                                // Only a successful accept hides the progress dialog and closes
                                // the screen; otherwise the list stays open.
                                if (dataProvider.acceptInvite(InvitesActivity.this, table.getTid(), false)) {
                                    UIUtils.hideProgressDialog();
                                    InvitesActivity.this.finish();
                                }
                                break;
                            case 1:
                                dataProvider.rejectInvite(table);
                                break;
                            case 2:
                                dataProvider.setDoNotDisturb(true);
                                // Keeps the checkbox in step; its change listener then also stores
                                // true.
                                doNotDisturbButton.setChecked(true);
                                break;
                        }
                        // The choice dialog is closed for every option, including a failed accept.
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        // The listener is registered only while the screen is in front. The current list is loaded
        // directly so changes made while paused show up.
        super.onResume();
        DataProvider dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
        dataProvider.addOnInvitationsListChangeListener(this);
        onInvitationsListChanged(dataProvider.getInvitationsList());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().removeOnInvitationsListChangeListener(this);
    }

    @Override
    public void onInvitationsListChanged(List<BaseTable> invitesList) {
        // Refills the adapter, and with it its backing list, from the provider's list.
        adapter.clear();
        for (BaseTable table : invitesList) {
            adapter.add(table);
        }
        // Re-sorted after every refill so the order the table reports is kept across updates.
        adapter.sort(mainTable.getComparator());
    }

    static PurchaseHelper mPurchaseHelper;

    /**
     * The helper is kept in a static field so onActivityResult can reach it.
     */
    public static void buyTickets(Context context) {
        mPurchaseHelper = new PurchaseHelper(context, getCurrentActivity(), BaseApplication.getInstance().getBillingApiKey());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with this request code go to the purchase helper; all others stop at super.
        if (requestCode == 10001) {
            mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /**
     * ArrayAdapter mutates the list passed in, so clear, add and sort also change the activity's
     * list field.
     */
    public class Adapter extends ArrayAdapter<BaseTable> {
        // invariant: list is always equal
        //            to adapter content
        public Adapter(Context context, List<BaseTable> list) {
            super(context, R.layout.invites_table_row, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InviteRow view;
            // Recycled rows are rebound in full by setRowItem.
            if (convertView != null) {
                view = (InviteRow) convertView;
            } else {
                view = (InviteRow) getLayoutInflater().inflate(R.layout.invites_table_row, parent, false);
            }
            view.setRowItem(getItem(position), currentTcpClient);
            return view;
        }
    }
}
