package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvavex.base.chat.ChatObject;
import com.syvavex.base.chat.QuickPhrase;
import com.syvavex.base.chat.Smiley;
import com.syvavex.base.game.ResultsActivity;
import com.syvavex.base.utils.Sharing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Queue of messages shown as dialogs, one at a time, on the current activity. Messages may be posted from any thread;
 * a message waits until an activity can show it.
 */
public class Messenger implements BaseActivity.OnCurrentActivityChangedListener {

	/**
	 * Callback of ChatObjectSelectionMessage with the smiley or quick phrase the user picked.
	 */
	public interface OnChatObjectSelectedListener {
		void onChatObjectSelected(ChatObject object);
	}

	/**
	 * A dialog button. A null listener means a click only closes the dialog.
	 */
	public static class Option {
		public final String label;
		public final DialogInterface.OnClickListener listener;

		Option(String label, DialogInterface.OnClickListener listener) {
			this.label = label;
			this.listener = listener;
		}
	}

	/**
	 * A dialog: title, message, up to 2 options as buttons (a third one with <code>threeButtons</code>), an optional
	 * check box and a cancel listener. An option without listener just closes the dialog.
	 */
	public static class Message {
		protected String title;
		protected String message;
		public List<Option> options = new ArrayList<Option>();
		public boolean threeButtons;
		protected String checkboxLabel;
		protected CompoundButton.OnCheckedChangeListener checkboxListener;
		protected DialogInterface.OnCancelListener cancelListener;

		/**
		 * Shows the message now on the given context and returns its dialog.
		 */
		public Dialog showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// Options become the positive, negative and neutral buttons in list order. A third
			// option shows only with threeButtons set, and options past the third never show.
			if (options.size() > 0) {
				builder.setPositiveButton(options.get(0).label, options.get(0).listener);
			}
			if (options.size() > 1) {
				builder.setNegativeButton(options.get(1).label, options.get(1).listener);
			}
			if (options.size() > 2 && threeButtons) {
				builder.setNeutralButton(options.get(2).label, options.get(2).listener);
			}
			// The check box is the dialog's whole custom view. Only one check box is kept; a
			// second addCheckbox call replaces the first.
			if (checkboxLabel != null) {
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(checkboxLabel);
				checkBox.setOnCheckedChangeListener(checkboxListener);
				builder.setView(checkBox);
			}
			builder.setOnCancelListener(cancelListener);
			return builder.show();
		}
	}

	/**
	 * Every call changes the same Message. create returns that instance, not a copy, so calls made
	 * after create still change it.
	 */
	public static class MessageBuilder {
		private final Message message = new Message();

		public void setTitle(String title) {
			message.title = title;
		}

		public void setMessage(String text) {
			message.message = text;
		}

		public void addOption(String label, DialogInterface.OnClickListener listener) {
			message.options.add(new Option(label, listener));
		}

		public void addCheckbox(String label, CompoundButton.OnCheckedChangeListener listener) {
			message.checkboxLabel = label;
			message.checkboxListener = listener;
		}

		public void setCancelListener(DialogInterface.OnCancelListener listener) {
			message.cancelListener = listener;
		}

		public Message create() {
			return message;
		}
	}

	/**
	 * Result of a free game won or lost, with the offer to get tickets.
	 */
	public static class FreeWinMessage extends Message {
		private final Sharing.SharingObject share;

		public FreeWinMessage(String title, String message, Sharing.SharingObject share) {
			this.title = title;
			this.message = message;
			this.share = share;
		}

		@Override
		public Dialog showDialog(Context context) {
			// ResultsActivity is shown as a Dialog here. The options, check box and cancel
			// listener of Message are not used for it.
			Dialog dialog = new ResultsActivity(context, title, message, share);
			dialog.show();
			return dialog;
		}
	}

	/**
	 * Result of a ticket game won: OK, and share when there is something to share.
	 */
	public static class TicketWinMessage extends Message {

		public TicketWinMessage(String title, String message, final Sharing.SharingObject share) {
			this.title = title;
			this.message = message;
			// Labels come from the application context, so this message can be built when no
			// activity is current.
			Context context = BaseApplication.getInstance();
			options.add(new Option(context.getString(R.string.ok), null));
			if (share != null) {
				options.add(new Option(context.getString(R.string.share_button_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Sharing.shareGameResults(share);
					}
				}));
			}
		}
	}

	/**
	 * Picker of the smileys and quick phrases to insert into a chat message.
	 */
	public static class ChatObjectSelectionMessage extends Message {
		private final OnChatObjectSelectedListener listener;

		public ChatObjectSelectionMessage(OnChatObjectSelectedListener listener) {
			this.listener = listener;
		}

		@Override
		public Dialog showDialog(Context context) {
			// Smileys come first, then quick phrases. The index "which" of a click points into
			// this same list, so labels and objects must keep the same order.
			final List<ChatObject> objects = new ArrayList<ChatObject>();
			objects.addAll(Arrays.asList(Smiley.values()));
			objects.addAll(Arrays.asList(QuickPhrase.values()));
			String[] labels = new String[objects.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = objects.get(i).getDisplayedString();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onChatObjectSelected(objects.get(which));
				}
			});
			return builder.show();
		}
	}

	private static Messenger instance;

	/**
	 * The queue and currentDialog are only touched in runnables on this main-thread handler and in
	 * dialog or activity callbacks, which run on the main thread too. So they are never locked.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<Message> queue = new LinkedList<Message>();
	private Dialog currentDialog;

	public static synchronized Messenger getInstance() {
		if (instance == null) {
			instance = new Messenger();
		}
		return instance;
	}

	private Messenger() {
		// Registration runs on the main thread because getInstance may be first called from any
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				BaseActivity.addOnCurrentActivityChangedListener(Messenger.this);
			}
		});
	}

	public void postMessage(String title, String message) {
		MessageBuilder builder = new MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.addOption(BaseApplication.getInstance().getString(R.string.ok), null);
		postMessage(builder.create());
	}

	public void postMessage(Message message) {
		postMessage(message, true);
	}

	/**
	 * Posts a message.
	 *
	 * @param keep true to keep the message until an activity can show it; false to drop it when no activity is current.
	 */
	public void postMessage(final Message message, final boolean keep) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With keep false, the check for an activity happens when this runnable runs on
				// the main thread, not when the message is posted.
				if (keep || BaseActivity.getCurrentActivity() != null) {
					queue.add(message);
					showNext();
				}
			}
		});
	}

	private void showNext() {
		Activity activity = BaseActivity.getCurrentActivity();
		// Only one dialog is shown at a time. The head of the queue stays in the queue until its
		// dialog is dismissed.
		if (currentDialog != null || activity == null || queue.isEmpty()) {
			return;
		}
		final Dialog dialog = queue.getFirst().showDialog(activity);
		currentDialog = dialog;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Only a dismissal of the dialog still current moves the queue on. A dialog
				// dismissed in onActivityDidDisappear no longer matches, so its message is kept.
				if (currentDialog == dialog) {
					currentDialog = null;
					queue.removeFirst();
					showNext();
				}
			}
		});
	}

	@Override
	public void onActivityDidAppear(Activity activity) {
		showNext();
	}

	@Override
	public void onActivityDidDisappear() {
		// the message stays first in the queue and is shown again on the next activity
		Dialog dialog = currentDialog;
		// Cleared before dismiss so the dismiss listener sees another dialog and leaves the
		// message at the head of the queue.
		currentDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
