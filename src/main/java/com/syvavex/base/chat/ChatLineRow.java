/*
 * Renders one ChatLine as a single TextView, with 18 dip text on large screens. A line without a
 * name gets one colour for all its text; a named line is the name followed directly by the text,
 * each part coloured by its own span.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ChatLine;

class ChatLineRow extends TextView
{

	private ChatLine line;

	public ChatLineRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (BaseApplication.isLargeScreen())
        {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        }
		line = null;
	}

	public ChatLine getChatLine()
	{
		return line;
	}

	public void setChatLine(ChatLine line)
	{
		this.line = line;
		// A null line leaves the row's previous text as it was.
		if (this.line != null)
		{
			if (TextUtils.isEmpty(this.line.getName()))
			{
				setText(this.line.getText());
				setTextColor(this.line.getTextColor());
			}
			else
			{
				String totalString = this.line.getName() + this.line.getText();
				Spannable str = new SpannableString(totalString);
				// The name span covers [0, name length) and the text span the rest; with a
				// five-character name the text colour starts at index 5.
				str.setSpan(new ForegroundColorSpan(this.line.getNameColor()), 0, this.line.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new ForegroundColorSpan(this.line.getTextColor()), this.line.getName().length(), totalString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(str);
			}
		}
	}
}
