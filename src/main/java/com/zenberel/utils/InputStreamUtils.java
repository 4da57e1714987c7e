/*
 * Reads an input stream to its end, either into a UTF-8 string or into an in-memory byte stream,
 * and closes the source in both cases.
 */
package com.zenberel.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class InputStreamUtils {
	/**
	 * Read errors are swallowed, so the result holds whatever was decoded before the failure; an
	 * empty stream gives an empty string.
	 */
	public static String toString(InputStream stream) {
		Writer writer = new StringWriter();
		char[] buffer = new char[8192];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(stream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e2) {
			}
		}
        
		return writer.toString();
	}
	
	/**
	 * Copies in 8 KB chunks. When copying fails an empty stream is returned, never a partial one,
	 * because bis is replaced only after the whole source has been read.
	 */
	public static ByteArrayInputStream toByteStream(InputStream inputStream) {
		ByteArrayInputStream bis = new ByteArrayInputStream(new byte[] {});
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
			byte[] byteBuffer = new byte[8*1024];
			int readBytesCount = -1;
			while ((readBytesCount = inputStream.read(byteBuffer)) != -1) {
				bos.write(byteBuffer, 0, readBytesCount);
		    }
			bis = new ByteArrayInputStream(bos.toByteArray());
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("toByteStream", "failed to copy input stream!");
		} finally {
			try {
				inputStream.close();
			} catch (Exception exIn) {
				
			}
		}
		return bis;
	}
}
