/*
 * Displays chat lines from a ChatDataSource in a list, rebuilding the adapter only when the
 * source's version number changes. While attached to a window, a self-reposting runnable checks
 * the source every second; detaching stops it and clears the list. When private participants are
 * set, only lines whose sender and receiver are both in that pid list are kept.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * MiniChatView shows chat messages, limited to those exchanged between the private participants when they are set.
 */
public class MiniChatView extends ListView {
	private ChatActivity.ChatMessageAdapter adapter;
	private ChatDataSource dataSource;
	
	/**
	 * A null value means no filtering, so every line from the source is shown.
	 */
	private List<Integer> privateParticipants = null;
	
	private List<ChatLine> messageList = new ArrayList<ChatLine>();
	/**
	 * -1 makes the first poll after attach rebuild the list.
	 */
	private int messageVersion = -1;
	
	private Handler handler = new Handler();
	
	public MiniChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(Color.WHITE);
		
		int size = DIPConvertor.dptopx(2);
		setPadding(size, size, size, size);
		
		adapter = new ChatActivity.ChatMessageAdapter(context, messageList);
        setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        setStackFromBottom(false);
		setAdapter(adapter);
	}
	
    public void setPrivateParticipants(List<Integer> pids) {
    	this.privateParticipants = pids;
    }

	public ChatDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(ChatDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * The version comparison avoids clearing and refilling the adapter on every tick. The task
	 * reposts itself after 1000 ms even when no data source is set yet.
	 */
	private Runnable updateMessages = new Runnable() {
		@Override
		public void run() {
			if (dataSource != null)
			{
				if (messageVersion != dataSource.getMessagesListVersion())
				{
					adapter.clear();
					for (ChatLine line : dataSource.getMessages())
						if (privateParticipants == null || (privateParticipants.contains(line.getReceiverPid()) && privateParticipants.contains(line.getSenderPid())))
							adapter.add(line);
					messageVersion = dataSource.getMessagesListVersion();
				}
			}
			handler.postDelayed(updateMessages, 1000);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The polling is skipped in the layout editor's edit mode, where no data source exists.
		if (!isInEditMode()) {
			handler.post(updateMessages);
			Log.d("on attach mini view");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			handler.removeCallbacks(updateMessages);
			// Resetting the version together with clearing the adapter makes the next attach
			// reload all lines.
			messageVersion = -1;
			adapter.clear();
			Log.d("on dettach mini view");
		}
	}

}
