/*
 * serialize writes the object graph into memory with ObjectOutputStream and Base64-encodes the
 * bytes without line breaks; deserialize reverses both steps.
 */
package net.dradebex.android.forumrunner.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization as Base64 text, for keeping objects in the preferences.
 */
public class ObjectSerializer {
	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Closing before taking the bytes flushes what ObjectOutputStream still buffers.
		out.writeObject(obj);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
		try {
			// The caller casts the result, and the stream is closed even when reading fails.
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
