/*
 * A chat item with a displayed string and a coded string.
 */
package com.syvavex.base.chat;

public interface ChatObject
{
	public String getDisplayedString();
	public String getCodedString();
}
