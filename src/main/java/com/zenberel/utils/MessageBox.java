/*
 * Static helpers that show a titled message with one option labelled by the R.string.ok resource.
 * Overloads that take a Context build the message and show it as a dialog on that context.
 * Overloads without a Context resolve their strings through the BaseApplication instance and post
 * the message to the shared Messenger instead. The int overloads only turn resource ids into
 * strings and delegate to the String forms.
 */
package com.zenberel.utils;

import android.content.Context;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;

public class MessageBox {

	private static Context getContext() {
		return BaseApplication.getInstance();
	}
	
	public static final void show(String title, String message) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.addOption(getContext().getString(R.string.ok), null);
		Messenger.getInstance().postMessage(builder.create());
	}
	
	public static final void show(Context context, String title, String message) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.addOption(context.getString(R.string.ok), null);
		builder.create().showDialog(context);
	}
	
	public static final void show(Context context, int title, String message) {
		show(context, context.getString(title), message);
	}	

	public static final void show(Context context, String title, int message) {
		show(context, title, context.getString(message));
	}	
	
	public static final void show(Context context, int title, int message) {
		show(context, context.getString(title), context.getString(message));
	}
	
	/**
	 * Both the title id and any message id are resolved against the application context, not
	 * against an activity.
	 */
	public static final void show(int title, String message) {
		show(getContext().getString(title), message);
	}
	
	public static final void show(String title, int message) {
		show(title, getContext().getString(message));
	}
	
	public static final void show(int title, int message) {
		show(getContext().getString(title), getContext().getString(message));
	}	
}
