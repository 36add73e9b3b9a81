/*
 * Shows one private message fetched from the forum server and lets the user reply to it or quote
 * it. onCreate takes the message id, title, folder and sent-folder flag from saved state or the
 * launching intent, then calls updatePage, which runs doLoad. doLoad posts a get_pm request behind
 * a loading dialog, and its Handler passes the JSON text to processResponse. processResponse fills
 * the avatar, sender, date and body views and rebuilds postData, which reply and quote then send
 * to EditorActivity. A successful editor result reloads the message.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.imageloader.ImageLoader;

import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.json.JSONObject;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class PMDetailActivity extends Activity {
	private static final int DIALOG_LOADING = 1;
	/**
	 * Folder id used when the intent has none; doLoad leaves out the folderid parameter while it
	 * holds this value.
	 */
	private static final int NOBOX = -555;

	/**
	 * Set from the application context in every onCreate before any request or DataManager call
	 * uses it.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private HttpConnection request;
	/**
	 * Holds -1 when the intent lacks the extra; analytics then logs the page as "/pm" with no id.
	 */
	private int pmID;
	private String pmTitle;
	private int folderID;
	/**
	 * Null until the first successful response, so a reply chosen before then does nothing; saved
	 * into the bundle across restarts.
	 */
	private Post postData;
	private boolean isSentFolder;
	/**
	 * Stays null when no analytics ID is configured, and all tracking in processResponse is then
	 * skipped.
	 */
	GoogleAnalyticsTracker gan = null;
	private ImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated so that the layout below uses it.
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.get(this);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		if (DataManager.getInstance(mainApp).getGoogleAnalyticsID() != null) {
			gan = GoogleAnalyticsTracker.getInstance();
			gan.startNewSession(DataManager.getInstance(mainApp).getGoogleAnalyticsID(), this);
		}
		// Reads the same keys that onSaveInstanceState writes; a key renamed in one place must
		// change in the other.
		if (savedInstanceState != null) {
			pmID = savedInstanceState.getInt("pmID");
			postData = (Post) savedInstanceState.getSerializable("postData");
			folderID = savedInstanceState.getInt("folderID");
			pmTitle = savedInstanceState.getString("pmTitle");
			isSentFolder = savedInstanceState.getBoolean("isSentFolder");
		} else {
			pmID = getIntent().getIntExtra("pmID", -1);
			pmTitle = getIntent().getStringExtra("pmTitle");
			folderID = getIntent().getIntExtra("folderID", NOBOX);
			isSentFolder = getIntent().getBooleanExtra("isSentFolder", false);
		}
		setContentView(R.layout.pmdetail);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null ) {
			((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor( Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()) );
		}
		// The title bar is hidden when the title is null or empty.
		if (pmTitle != null && pmTitle.length() > 0) {
			((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
			TextView title = (TextView) findViewById(R.id.title_left);
			title.setText(pmTitle);
		} else {
			((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.GONE);
		}

		// the message's views are not kept: a restored screen loads it again
		updatePage(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pmID", pmID);
		outState.putSerializable("postData", postData);
		outState.putInt("folderID", folderID);
		outState.putString("pmTitle", pmTitle);
		outState.putBoolean("isSentFolder", isSentFolder);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			// Cancelling the dialog, for example with Back, flags whichever request doLoad created
			// last.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						request.cancelRequest = true;
					}
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.pmdetail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reply works on the Post built by the last successful load.
		case R.id.reply:
			doReply(postData);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned "success" extra set to true triggers a reload; a result with no Intent
		// leaves the screen as it is.
		if (data != null) {
			boolean cancelled = data.getBooleanExtra("cancelled", false);
			boolean success = data.getBooleanExtra("success", false);
			if (success) {
				doRefresh();
			}
		}
	}
	
	private void doRefresh() {
		updatePage(false);
	}

	/**
	 * With false the message is fetched again; with true nothing is loaded.
	 */
	private void updatePage(boolean restored) {
		if (!restored) {
			doLoad();
		}
	}

	private void doLoad() {
		// The Handler is created on the UI thread, so processResponse runs there and may touch
		// views.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED: // request finished successfully
					processResponse((String) message.obj);
					// dismissDialog throws if the dialog was not shown through showDialog, so a
					// failure here is only logged.
					try {
						dismissDialog(DIALOG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd","get_pm");
		request.addParam("pmid",Integer.toString(pmID));
		// Example: a phpBB forum opened with no folder extra keeps -555 here, so only cmd and pmid
		// are sent.
		if (mainApp.isPHPBB() && folderID != NOBOX) {
			request.addParam("folderid", String.valueOf(folderID));
		}
		// The dialog is shown before posting, so the request field is already set when a cancel
		// arrives.
		showDialog(DIALOG_LOADING);
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	public void processResponse(String response){
		try {
			JSONObject json = new JSONObject(response);
			// Notice counts are stored as strings only for logged-in users, and a missing field is
			// stored as "0".
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}
			if (gan != null) {
				// pmID 42 is tracked as "/pm/42".
				if (pmID > -1) {
					gan.trackPageView("/pm/"+Integer.toString(pmID));
				} else {
					gan.trackPageView("/pm");
				}
				gan.dispatch();
			}
			// getBoolean throws when "success" is missing, which sends control to the catch block
			// and its parse-error dialog.
			if (json.getBoolean("success")) {
				JSONObject data = json.getJSONObject("data");
				
				ImageView avatar = (ImageView) findViewById(R.id.postavatar);
				// The theme thumbnail is set as the background, behind whatever avatar image
				// follows.
				avatar.setBackgroundResource(Theme.getThumbnailResource());
				if (data.has("avatarurl")) {
					String cookieString = null;
					try {
						// The cookies go with the avatar request so that images protected by the
						// session can load; a malformed URL leaves the string null and the bind
						// still runs.
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(data.getString("avatarurl")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An ERROR result right away sets the fallback here, while a later load
					// failure reaches onImageError.
					if (imageLoader.bind(avatar, data.getString("avatarurl"), new ImageLoader.Callback() {
						
						public void onImageLoaded(ImageView imageView, String url) {
						}
						
						public void onImageError(ImageView imageView, String url, Throwable error) {
							imageView.setImageResource(R.drawable.noavatar);
						}
					}, cookieString) == ImageLoader.BindResult.ERROR) {
						avatar.setImageResource(R.drawable.noavatar);
					}
				} else {
					avatar.setImageResource(R.drawable.noavatar);
				}

				TextView pmto = (TextView) findViewById(R.id.pmto);
				if (isSentFolder) {
					// The recipient list from to_usernames is placed into the originallysentto
					// pattern.
					pmto.setText(MessageFormat.format(getResources().getString(R.string.originallysentto), data.optString("to_usernames")));
					pmto.setVisibility(View.VISIBLE);
				} else {
					pmto.setVisibility(View.GONE);
				}
				((TextView) findViewById(R.id.postusername)).setText(data.optString("username"));
				((TextView) findViewById(R.id.postusername)).setTextSize(Theme.getFontSize());
				((TextView) findViewById(R.id.postdate)).setText(data.optString("pm_timestamp"));
				postData = new Post();
				// optString gives "" for a missing key, so each of these fields is non-null.
				postData.postText = data.optString("message");
				postData.quoteText = data.optString("quotable");
				postData.postUsername = data.optString("username");
				postData.postTitle = data.optString("title");
				
				if (postData.postText != null) {
					LinearLayout postTextLayout = (LinearLayout) findViewById(R.id.posttext);
					// The old body views are cleared first so that a reload does not add a second
					// copy of the message.
					postTextLayout.removeAllViews();
					Parser parser = new Parser();
					try {
						// The shared TagSoup HTML schema is reused instead of being built for each
						// message.
						parser.setProperty(Parser.schemaProperty, HtmlParser.schema);
					} catch (SAXNotRecognizedException e) {
						// shouldn't happen
						throw new RuntimeException(e);
					} catch (SAXNotSupportedException e) {
						// shouldn't happen
						throw new RuntimeException(e);
					}
					PostParser converter = new PostParser(mainApp, parser, imageLoader, new ArrayList<>());
					converter.convert(postData, postTextLayout);
				}
				
				ImageView quote  = (ImageView) findViewById(R.id.quote);
				// The listener reads the postData field at click time, so it always quotes the
				// message from the latest load.
				quote.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						onQuote(postData);
					}
				});
			} else {
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok,null)
					.setMessage(json.getString("message"))
					.show();
			}
		} catch (Exception e) {
			// For any failure in parsing or filling the views, the request URL and the raw
			// response are attached to a silent error report before the generic parse-error dialog
			// is shown.
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error))
			.setPositiveButton(R.string.ok,null)
			.setMessage(getString(R.string.parseerror))
			.show();
			e.printStackTrace();
		}
	}
	
	private void doReply(Post post) {
		// Limited builds show the unregistered prompt instead of opening the editor.
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else if (post != null) {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("pmID", pmID);
			i.putExtra("editorType", 2);
			if (post.postTitle != null) {
				// A title of "Hello" becomes "Re: Hello"; with no title, no title extra is sent.
				i.putExtra("title", String.format("Re: %s", post.postTitle));
			}
			i.putExtra("recipients", postData.postUsername);
			// A sender "bob" with quotable text "hi" gives [QUOTE="bob"]hi[/QUOTE] followed by two
			// newlines.
			i.putExtra("body",String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
			// onActivityResult does not check request code 2; it acts only on the result's extras.
			startActivityForResult(i, 2);
		}
	}

	/**
	 * Called by the quote button's listener, and builds the same editor Intent as doReply.
	 */
	public void onQuote(Post post) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("pmID", pmID);
			i.putExtra("body", String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
			i.putExtra("title", String.format("Re: %s", post.postTitle));
			i.putExtra("editorType", 2);
			i.putExtra("recipients", post.postUsername);
			startActivityForResult(i, 2);
		}
	}
	
	/**
	 * HTMLSchema is built once, when this holder class is first used.
	 */
	private static class HtmlParser {
        private static final HTMLSchema schema = new HTMLSchema();
	}
	
	/**
	 * Plain serializable record of one thread's paging state with its cached items; the list
	 * starts out empty.
	 */
	public static class ThreadCacheItem implements Serializable {
		/**
		 * A fixed serialVersionUID keeps the stream ID stable when fields are added to this class.
		 */
		private static final long serialVersionUID = 1212485711L;
		
		public int threadID;
		public int numPages;
		public int currentPage;
		public int perPage;
		public int totalPosts;
		public String threadTitle;
		public ArrayList<Object> data;
		
		public ThreadCacheItem(){
			data = new ArrayList<Object>();
		}
	}
}
