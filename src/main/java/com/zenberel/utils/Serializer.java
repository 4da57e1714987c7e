/*
 * Converts Serializable objects to and from Java object-serialization bytes, either in memory or
 * in a file under the app's private files directory. The in-memory methods wrap any failure in the
 * unchecked SerializationException. The file methods log failures instead, so the caller is left
 * with no file written or a null result. Writing null to a file deletes it, so a later restore of
 * that name returns null.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class Serializer {

	public static class SerializationException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SerializationException(Throwable e) {
			super(e);
		}

	}

	public static byte[] serialize(Serializable object) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutput objOut = new java.io.ObjectOutputStream(baos);
			objOut.writeObject(object);
			byte[] data = baos.toByteArray();
			objOut.close();
			baos.close();
			return data;
		} catch (Exception e) {
			throw new SerializationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deserialize(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInput objIn = new java.io.ObjectInputStream(bais);
			Serializable obj = (Serializable) objIn.readObject();
			bais.close();
			objIn.close();

			return (T) obj;
		} catch (Exception e) {
			throw new SerializationException(e);
		}
	}

	private static File getStorageFile(Context context, String filename) {
		// Example: filename "prefs" maps to <files dir>/prefs.data; both file methods share this
		// mapping.
		return new File(context.getFilesDir(), filename + ".data");
	}

	public static void serializeToFile(Context context, Serializable object, String filename) {
        if (object == null) {
            getStorageFile(context, filename).delete();
            return;
        }
        		
		OutputStream fileOut = null;
		ObjectOutputStream objOut = null;
		try {
			fileOut = new BufferedOutputStream(new FileOutputStream(getStorageFile(context, filename)));
			objOut = new ObjectOutputStream(fileOut);
			objOut.writeObject(object);
		} catch (IOException e) {
			Log.e("Cannot serialize object: " + filename, e);
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
			}
			try {
				if (objOut != null) {
					objOut.close();
				}
			} catch (IOException e) {
			}
		}
	}

    public static Serializable restoreFromFile(Context context, String filename) {
        File file = getStorageFile(context, filename);
        if (!file.exists())
            return null;

        InputStream fileIn = null;
        ObjectInputStream objIn = null;
        Serializable object = null;
        try {
            fileIn = new BufferedInputStream(new FileInputStream(file));
            objIn = new ObjectInputStream(fileIn);
            object = (Serializable) objIn.readObject();

        } catch (Exception e) {
            // Missing classes, changed class versions and truncated files all end up here, and the
            // method then returns null.
            Log.e("Cannot restore serialized object: " + filename, e);
        } finally {
            try {
                fileIn.close();
            } catch (Exception e) {
            }
            try {
                objIn.close();
            } catch (Exception e) {
            }
        }

        return object;
    }
}
