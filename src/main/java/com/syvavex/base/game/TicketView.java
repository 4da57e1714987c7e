/*
 * A view that shows a table's ticket price and the current player's account balance. setTable
 * binds it to a BaseTable and fills both fields at once. While the view is attached, it listens to
 * table option changes for the price. It also listens to the account of the current player, taken
 * from the table's TCP client, for the balance. Registration is tied to window attachment and
 * guarded by a flag, so repeated attach, detach and setTable calls stay balanced.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

public class TicketView extends RelativeLayout implements BaseTable.OnTableChangedListener, Player.OnAccountChangedListener {

	private BaseTable table;
	private TextView priceValue;
	private TextView balanceValue;
	private boolean isListeningToState;

	public TicketView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		priceValue = (TextView) findViewById(R.id.priveValue);
		balanceValue = (TextView) findViewById(R.id.balanceValue);
	}
	
	/**
	 * Registers in two places: with the table, and with the current player of the TCP client that
	 * belongs to the table's connection.
	 */
	private void startListening() {
		if (isListeningToState) return;
		isListeningToState = true;
		if (table != null) {
			table.addOnTableChangedListener(this);
			TCPClientHolder.getTCPClient(table.getTcpConnection())
				.getDataProvider().getCurrentPlayer().addOnAccountChangedListener(this);
		}
	}
	
	/**
	 * The player is looked up again here. If the client's current player changed since
	 * registration, this removes from the new player rather than the one registered.
	 */
	private void stopListening() {
		if (!isListeningToState) return;
		isListeningToState = false;
		if (table != null) {
			table.removeOnTableChangedListener(this);
			TCPClientHolder.getTCPClient(table.getTcpConnection())
				.getDataProvider().getCurrentPlayer().removeOnAccountChangedListener(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startListening();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListening();
	}

	public BaseTable getTable() {
		return table;
	}

	/**
	 * The table must be non-null, because both fields are filled right away and do not wait for
	 * the first change event.
	 */
	public void setTable(BaseTable table) {
		stopListening();
		this.table = table;
		startListening();
		onOptionsChanged();
		onAccountChanged(TCPClientHolder.getTCPClient(table.getTcpConnection())
			.getDataProvider().getCurrentPlayer().getAccount());
	}

	@Override
	public void onPlayersChanged() {		
		
	}

	@Override
	public void onOptionsChanged() {
		// Guards against calls that arrive before inflation.
		if (priceValue != null) priceValue.setText(table.getTicketString());
	}

	@Override
	public void onPlayersSwap() {
		
	}

	@Override
	public void onAccountChanged(float account) {
		// Two decimal places in the default locale. For example, an account of 12.5 shows as
		// "12.50".
		if (balanceValue != null) balanceValue.setText(String.format("%.2f", account));
	}

}
