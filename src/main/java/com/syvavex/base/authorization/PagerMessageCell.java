/*
 * Row view for one pager message. After inflation it looks up its title, time and text views.
 * setMessage fills them with a title built from the current user's name, the message's formatted
 * time, and the message text rendered from HTML. setMessage relies on onFinishInflate having run,
 * so the cell must come from inflating its layout.
 */
package com.syvavex.base.authorization;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.PagerActivity.PagerMessage;
import com.syvavex.base.httpserver.HTTPClient;

public class PagerMessageCell extends LinearLayout {

	private TextView titleView;
	private TextView timeView;
	private TextView textView;
	private PagerMessage message;
	
	public PagerMessageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
		titleView = (TextView)findViewById(R.id.titleView);
		timeView = (TextView)findViewById(R.id.timeView);
		textView = (TextView)findViewById(R.id.textView);
	}

	public PagerMessage getMessage() {
		return message;
	}
	
	public void setMessage(PagerMessage message) {
		this.message = message;
		String userName = HTTPClient.getInstance().currentUserInfo.userName;
		titleView.setText(String.format(getContext().getString(R.string.pager_admin_message_title), userName));
		timeView.setText(message.formatTimestamp());
		
		// Makes links inside the HTML text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(message.getText()));
	}
	
}
