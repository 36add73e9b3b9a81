/*
 * Keeps HTTP cookies in the application's database table "cookies" so Apache HttpClient can store
 * and replay them across connections and restarts. Each method works on rows in that table through
 * ctx.db.db: addCookie replaces any row with the same name and domain, getCookies rebuilds
 * BasicClientCookie objects for the client, and getCookieStringForURI builds a plain "name=value;"
 * header string for one address. Expiry is kept as epoch milliseconds, or NULL for a session
 * cookie. All methods except getCookieStringForURI are synchronized on the store.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.content.ContentValues;
import android.database.Cursor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dradebex.android.forumrunner.ForumRunnerApplication;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class DatabaseCookieStore implements CookieStore {

	/**
	 * Application object whose db.db handle backs every query and write in this class.
	 */
	private volatile ForumRunnerApplication ctx;

	public DatabaseCookieStore(ForumRunnerApplication application) {
		ctx = application;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.client.CookieStore#addCookie(org.apache.http.cookie.Cookie)
	 */
	synchronized public void addCookie(Cookie cookie) {
		if (cookie != null) {
			// Remove all stored cookies of this domain + name
			Cursor c = ctx.db.db.query(
					"cookies",
					new String[]{"id"},
					"name = ? AND domain = ?",
					new String[]{cookie.getName(), cookie.getDomain()},
					null, null, null, null
			);
			// Deleting matching rows first means a name and domain pair keeps at most one row, and
			// an incoming expired cookie works as a deletion because the insert below is skipped
			// for it.
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(0);
					ctx.db.db.execSQL("DELETE FROM cookies WHERE id = " + String.valueOf(id));
				} while (c.moveToNext());
			}
			c.close();
			
			// Values of 4000 characters or more are not saved, and getCookies applies the same
			// limit when reading.
			if (!cookie.isExpired(new Date()) && (cookie.getValue().length() < 4000)) {
				// Save cookie
				ContentValues values = new ContentValues();
				values.put("name", cookie.getName());
				values.put("version", cookie.getVersion());
				values.put("domain", cookie.getDomain());
				values.put("path", cookie.getPath());
				values.put("value", cookie.getValue());
				// A cookie with no expiry date gets NULL, which getCookieStringForURI treats as
				// never expired; otherwise the date is stored as milliseconds since the epoch.
				if (cookie.getExpiryDate() == null) {
					values.putNull("expiry");
				} else {
					values.put("expiry", cookie.getExpiryDate().getTime());
				}
				ctx.db.db.insert("cookies", null, values);
			}

		}
	}
	
	synchronized public void addCookies(Cookie [] cookies) {
		if (cookies != null) {
            for (Cookie cookie : cookies) {
                this.addCookie(cookie);
            }
        }	
	}

	/* (non-Javadoc)
	 * @see org.apache.http.client.CookieStore#getCookies()
	 */
	synchronized public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		Cursor c = ctx.db.db.rawQuery("SELECT name, value, domain, path, expiry FROM cookies", null);
		if (c != null && c.moveToFirst()) {
			do {
				if (c.getString(1).length() < 4000) {
					BasicClientCookie cookie = new BasicClientCookie(c.getString(0), c.getString(1));
					cookie.setDomain(c.getString(2));
					cookie.setPath(c.getString(3));
					if (!c.isNull(4)) {
						cookie.setExpiryDate(new Date(c.getLong(4)));
					}
					cookies.add(cookie);
				}
			} while (c.moveToNext());
		}
		c.close();
		return Collections.unmodifiableList(cookies);
	}
	
	/**
	 * Parse a URL and return a basic cookie string of the unexpired cookies matching that URL
	 */
	public String getCookieStringForURI(URI url) {
		// Only rows with NULL expiry or an expiry later than the current time in milliseconds are
		// read.
		Cursor c = ctx.db.db.rawQuery("SELECT name, value, domain, path, expiry FROM cookies WHERE expiry IS NULL OR expiry > ?", new String[]{String.valueOf(System.currentTimeMillis())});
		StringBuffer out = new StringBuffer();
		if (c != null && c.moveToFirst()) {
			do {
				// A leading dot is stripped, so the host must equal the stored domain or end with
				// a dot plus it, and the request path must start with the stored path; a stored
				// path of "/" matches every path.
				String domain = c.getString(2).startsWith(".") ? c.getString(2).substring(1) : c.getString(2);
				if ((url.getHost().equals(domain) || url.getHost().endsWith("." + domain)) && url.getPath().startsWith(c.getString(3))) {
					out.append(String.format("%s=%s;", c.getString(0), c.getString(1)));
				}
			} while (c.moveToNext());
		}
		c.close();
		return out.toString();
	}

	/* (non-Javadoc)
	 * @see org.apache.http.client.CookieStore#clearExpired(java.util.Date)
	 */
	synchronized public boolean clearExpired(Date date) {
		boolean out = false;
		if (date != null) {
			out = false;
			// Rows with NULL expiry never satisfy the comparison, so session cookies survive; the
			// method returns true only when at least one row was found and deleted.
			Cursor c = ctx.db.db.rawQuery("SELECT id FROM cookies WHERE expiry < ?", new String[]{String.valueOf(date.getTime())}); 
			if (c != null && c.moveToFirst()) {
				do {
					ctx.db.db.execSQL("DELETE FROM cookies WHERE id = " + String.valueOf(c.getInt(0)));
				} while (c.moveToNext());
				out = true;
			}
			c.close();
		}
		return out;
	}

	/**
	 * Clear all stored cookies
	 */
	public synchronized void clear() {
		ctx.db.db.execSQL("DELETE FROM cookies");
	}
}
