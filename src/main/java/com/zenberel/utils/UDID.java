/*
 * Returns an identifier for this installation that stays the same across calls and app restarts.
 * The first call writes it to a file in the app's private files directory, later calls read that
 * file, and the value is then cached in memory. The value comes from the Android ID, else the
 * telephony device ID, else a random UUID, with a prefix recording which source was used.
 */
package com.zenberel.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UDID {

	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Synchronized so that concurrent first calls cannot both create the file; any I/O or lookup
	 * failure surfaces as an unchecked RuntimeException.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(BaseApplication.getInstance().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		String id = null;
		
		try
		{
			String aid = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
			// Empty IDs and this one fixed value are rejected, falling through to the telephony
			// device ID.
			if (!TextUtils.isEmpty(aid) && !"9774d56d682e549c".equals(aid))
				id = "androidid|" + UUID.nameUUIDFromBytes(aid.getBytes("utf8")).toString();
			else
			{
				TelephonyManager tManager = (TelephonyManager)BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				aid = tManager.getDeviceId();
				if (aid != null)
					id = "androidimei|" + UUID.nameUUIDFromBytes(aid.getBytes("utf8")).toString();
			}
		}
		catch(Exception e)
		{
			
		}
		
		// Reached when both sources were rejected or any lookup threw, since exceptions above are
		// swallowed.
		if (id == null)
			id = "androidguid|" + UUID.randomUUID().toString();
		
		Log.d("UDID","Device udid is " + id);

		FileOutputStream out = new FileOutputStream(installation);
		out.write(id.getBytes());
		out.close();
	}
}
