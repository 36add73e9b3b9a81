/*
 * Keeps a local SQLite store of known forums, per-forum logins and favorite forums, with passwords
 * encrypted under this install's key through Crypt. The constructor opens the database, which
 * makes SQLiteOpenHelper create the tables or run the upgrade steps before any other method here
 * uses db. Favorites have two levels: rows with parentForumID 0 are top-level forums, and rows
 * with a positive parent are subforums of that forum.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.data.Favorite;

public class DataHelper {

	private static final String DATABASE_NAME = "ForumRunner.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
	 * belongs there.
	 */
	private static final int DATABASE_VERSION = 9;
	/** The key that passwords were encrypted with before each install had its own. */
	private static final String OLD_KEY = "MIIBIjANBgkqhkiG9w0EJAIMCBLBKN9JRSUUMdEMFDHRl2GlnaEvzp8E+F3gHNRieNr61ltIKaB2+xBYh+6z8gWb9mxSBVw3M4Fhq7RSXIZhgzu97ypk05FgD/w676TlHz87nDi7kQRpjyxhQ3qZ7WCYg3et7b6eh/K/aqvSQfvGmuGHxMEgrBbbhiXkRROkHbOI5Gl7qXaaYLh9tVA36NAElpDJwJv5LHrGE5qhsSolS0nv0ypUHvTFV9wLc3xkmrHuOHCPXa20kO/CezdrbMw/TbSNvkl4C0oTJSHHde6WvxqporEDqvaAVbrS2OSXAQeK/ErZQQnO0N+xWe0CQmDcDvMxg8OioegOHk1egsAkGLEl7m6Qv8cuf5OpdYBUSSBRSNYP";

	private Context context;
	public SQLiteDatabase db;

	public DataHelper(Context c) {
		context = c;

		OpenHelper openHelper = new OpenHelper(context);
		db = openHelper.getWritableDatabase();
	}

	private class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE forums (id INTEGER PRIMARY KEY AUTOINCREMENT, forumName VARCHAR, forumURL VARCHAR, forumID INTEGER)");
			db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, parentForumID INTEGER, forumID INTEGER, forumName VARCHAR)");
			db.execSQL("CREATE TABLE cookies (id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER, name VARCHAR, value VARCHAR, domain VARCHAR, path VARCHAR, expiry INTEGER)");
			db.execSQL("CREATE TABLE logins (id INTEGER PRIMARY KEY AUTOINCREMENT, forumID INTEGER, username VARCHAR, password VARCHAR, ptpassword VARCHAR)");

			// Seeds the one forum a new install knows about, with forumID 1.
			db.execSQL("INSERT INTO forums (forumName, forumURL, forumID) VALUES ('Forum Runner Support', 'http://www.forumrunner.com/forum', 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			int version = oldVersion;

			// Schemas older than 7 are not migrated. All four tables are dropped and recreated, so
			// saved forums, logins and favorites are lost and only the seed forum remains.
			if (version < 7) {
				db.execSQL("DROP TABLE IF EXISTS forums");
				db.execSQL("DROP TABLE IF EXISTS cookies");
				db.execSQL("DROP TABLE IF EXISTS favorites");
				db.execSQL("DROP TABLE IF EXISTS logins");
				onCreate(db);
				version = 7;
			}
			
			// Runs for databases at 7, including those just rebuilt above, whose logins table is
			// then empty. Version is not advanced, so rows written here skip the version 8 step,
			// which would try to decrypt them with OLD_KEY.
			if (version == 7) {
				// Move plain-text passwords into the encrypted password column
				Cursor c = db.query("logins", new String[] { "id", "password", "ptpassword" }, null, null, null, null, null);

				if (c.moveToFirst()) {
					do {
						String encryptedPassword = c.getString(2);
						
						// A non-empty ptpassword is used; otherwise the password column is used.
						// For example, ptpassword 'abc' with password 'xyz' encrypts 'abc', while
						// ptpassword '' encrypts 'xyz'.
						if ((encryptedPassword == null) || (encryptedPassword.length() == 0)) {
							encryptedPassword = c.getString(1);
						}

						try {
							encryptedPassword = Crypt.encrypt(Crypt.installKey(context), encryptedPassword);
						}
						catch (Exception e) { }
						
						// If encryption threw, the text read is written as it was, and ptpassword
						// is emptied either way.
						db.execSQL("UPDATE logins SET password = ?, ptpassword = '' WHERE id = ?", new String[] { encryptedPassword, String.valueOf(c.getInt(0)) });
					} while (c.moveToNext());
				}

				c.close();
			}

			if (version == 8) {
				// Encrypt the passwords again with this install's own key
				Cursor c = db.query("logins", new String[] { "id", "password" }, null, null, null, null, null);

				if (c.moveToFirst()) {
					do {
						try {
							// Decrypts with OLD_KEY and re-encrypts with the install key. If
							// either step throws, that row's update is skipped and its stored
							// value is unchanged.
							db.execSQL("UPDATE logins SET password = ? WHERE id = ?", new String[] { Crypt.encrypt(Crypt.installKey(context), Crypt.decrypt(OLD_KEY, c.getString(1))), String.valueOf(c.getInt(0)) });
						}
						catch (Exception e) { }
					} while (c.moveToNext());
				}

				c.close();
			}
		}
	}

	/**
	 * Inserts or updates the forums row for the server forumID and returns its local id. On update
	 * this is the existing id; on insert it is the new row id. A second call with the same id
	 * updates that row and returns the same value.
	 */
	public long cacheForum(long id, String forumName, String forumURL) {
		Cursor c = db.query("forums", new String[] {"forumID", "id"}, "forumID = ?", new String[] { String.valueOf(id) }, null, null, null);
		ContentValues row = new ContentValues();
        row.put("forumName", forumName);
        row.put("forumURL", forumURL);
        row.put("forumID", id);
        long out;
        
        if (c.moveToFirst()) {
        	db.update("forums", row, "id = ?", new String[] {c.getString(1) });
        	
        	out = c.getLong(1);
        }
        else {
        	out = db.insert("forums", null, row);
		}
        
        c.close();

        return out;
	}
	
	public HashMap<String, Object> getForumData(int id) {
        HashMap<String, Object> forumData = new HashMap<String, Object>();
        // SQLite column names are case-insensitive, so forumId matches forumID. Returns an empty
        // map when the forum is not cached; otherwise forumID is stored as a Long.
        Cursor c = db.query("forums", new String[]{ "forumName", "forumURL", "forumID" }, "forumId = ?", new String[] { String.valueOf(id) }, null, null, null);
        
        if (c.moveToFirst()) {
        	forumData.put("forumName", c.getString(0));
        	forumData.put("forumURL", c.getString(1));
        	forumData.put("forumID", Long.valueOf(c.getLong(2)));
        }

		c.close();

		return forumData;
	}

	/**
	 * Reads only the first logins row for the forum and returns an empty map if there is none. The
	 * password is decrypted with the install key; if that throws, the stored text is returned as
	 * is.
	 */
	public HashMap<String, String> getForumCredentials(int id) {
		HashMap<String, String> forumCreds = new HashMap<String, String>();
		Cursor c = db.query("logins", new String[]{ "username", "password" }, "forumID = ?", new String[] { String.valueOf(id) }, null, null, null);

		if (c.moveToFirst()) {
			String encryptedPassword = c.getString(1);
			
			forumCreds.put("username", c.getString(0));
			
			try {
				encryptedPassword = Crypt.decrypt(Crypt.installKey(context), encryptedPassword);
			}
			catch (Exception e) {
				
			}
			forumCreds.put("password", encryptedPassword);
		}

		c.close();

		return forumCreds;
	}

	public void setForumCredentials(int id, String u, String p) {
		// Deleting first keeps one logins row per forum when credentials are set through this
		// method.
		clearForumCredentials(id);

		String encryptedPassword = p;
		ContentValues row = new ContentValues();
        row.put("forumID", id);
        row.put("username", u);
        
        try {
			encryptedPassword = Crypt.encrypt(Crypt.installKey(context), encryptedPassword);
		}
		catch (Exception e) {
			
		}
        
		row.put("password", encryptedPassword);

		db.insert("logins", null, row);
	}

	public void clearForumCredentials(int id) {
		db.execSQL("DELETE FROM logins WHERE forumID = ?", new String[] { String.valueOf(id)});
	}

	public void clearAllForumCredentials() {
		// Removes every login except rows stored with forumID 0.
		db.execSQL("DELETE FROM logins WHERE forumID != 0");
	}

	public HashMap<Number, String> getFavoriteForums(int forumID) {
		HashMap<Number, String> favorites = new HashMap<Number, String>();
		Cursor cursor = db.query("favorites", new String[] { "forumID", "forumName" }, "parentForumID = ?", new String[] { String.valueOf(forumID) }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				// Keyed by the favorite's own forumID. If two rows under one parent share a
				// forumID, only one entry is kept, the one read later.
				favorites.put(Integer.valueOf(cursor.getInt(0)), cursor.getString(1));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return favorites;
	}

	public ArrayList<Favorite> getFavorites(int forumID) {
		ArrayList<Favorite> favs = new ArrayList<Favorite>();
		// The ORDER BY is part of the selection text, which the query places after WHERE, so
		// favorites come back in ascending id order.
		Cursor cursor = db.query("favorites", new String[] { "forumID", "forumName" }, "parentForumID = ? ORDER BY id ASC", new String[] { String.valueOf(forumID) }, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				Favorite fav = new Favorite();
				fav.forumName = cursor.getString(1);

				// At the top level the row's forumID is the forum itself. Under a parent, the
				// parent becomes forumID and the row's own value becomes subForumID.
				if (forumID == 0) {
					fav.forumID = cursor.getInt(0);
				}
				else {
					fav.forumID = forumID;
					fav.subForumID = cursor.getInt(0);
				}

				favs.add(fav);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return favs;
	}

	public void deleteFavoriteForum(int forumID, int id, boolean deleteChildren) {
		db.execSQL("DELETE FROM favorites WHERE parentForumID = ? AND forumID = ?", new String[] { String.valueOf(forumID), String.valueOf(id)});

		// Removing a top-level favorite can also remove all its subforum favorites, which are the
		// rows whose parent is that forum.
		if ((forumID == 0) && deleteChildren) {
			db.execSQL("DELETE FROM favorites WHERE parentForumID = ?", new String[] { String.valueOf(id)});
		}
	}

	public void deleteFavorites(int forumID) {
		db.execSQL("DELETE FROM favorites WHERE parentForumID = ?", new String[] { String.valueOf(forumID)});
	}

	public void addFavoriteForum(int forumID, int id, String name) {
		// A subforum favorite first makes its parent a top-level favorite, named from the forums
		// cache. The forum must already be stored with cacheForum; otherwise the lookup returns
		// null and the Long unboxing throws.
		if (forumID > 0) {
			HashMap<String, Object> cachedData = getForumData(forumID);
			addFavoriteForum(0, ((Long)cachedData.get("forumID")).intValue(), (String)cachedData.get("forumName"));
		}
		
		Cursor c = db.query("favorites", new String[]{ "id" }, "parentForumID = ? AND forumID = ?", new String[]{ String.valueOf(forumID), String.valueOf(id) }, null, null, null);
		
		// Inserts only if this parent and forum pair is not already stored, so repeated adds leave
		// one row.
		if (!c.moveToFirst()) {
			ContentValues row = new ContentValues();
			row.put("forumID", id);
			row.put("parentForumID", forumID);
			row.put("forumName", name);
			db.insert("favorites", null, row);
		}

		c.close();
	}
}
