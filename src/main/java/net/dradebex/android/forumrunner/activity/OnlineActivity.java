/*
 * Shows which members are online on the forum. It posts an "online" command, turns each JSON user
 * into an Online entry in an OnlineAdapter, and titles the screen with the user and guest counts.
 * onCreate either restores the entries and counts from the saved bundle or calls
 * updatePage(false), which starts doLoad. A handler message with DID_SUCCEED passes the body to
 * processResponse, which rebuilds the adapter and cache. dataCache, numUsers and numGuests are
 * read by saving and restoring, so they are updated together with the adapter. Tapping an entry
 * opens ProfileActivity for that user.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.OnlineAdapter;
import net.dradebex.android.forumrunner.data.Online;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; each onCreate assigns it before the load and
	 * error paths read it.
	 */
	private static volatile ForumRunnerApplication mainApp;
	static final private int DIALOG_LOADING = 1;
	private OnlineAdapter adapter;
	private HttpConnection request;
	/**
	 * Holds the same Online objects as the adapter, in the same order, so the list can go into the
	 * saved bundle.
	 */
	private ArrayList<Object> dataCache = new ArrayList<Object>();
	/**
	 * numUsers and numGuests stay 0 until a successful load or a restore sets them.
	 */
	private int numUsers;
	private int numGuests;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = ((ForumRunnerApplication) getApplicationContext());
		boolean restored = false;
		if (savedInstanceState != null) {
			// On this path no request is made: updatePage(true) rebuilds the adapter from the
			// restored cache.
			this.dataCache = (ArrayList<Object>) savedInstanceState
					.getSerializable("dataCache");
			this.numUsers = savedInstanceState.getInt("numUsers");
			this.numGuests = savedInstanceState.getInt("numGuests");
			restored = true;
		} else {
			this.dataCache = new ArrayList<Object>();
		}
		setContentView(R.layout.onlinelist);
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container))
					.setBackgroundColor(Color.parseColor(DataManager
							.getInstance(mainApp).getHeaderColor()));
		}
		setTitle(getString(R.string.Online));
		updatePage(restored);
	}

	/**
	 * Saves the list and both counts so a recreated activity shows the same data without fetching
	 * it again.
	 */
	public void onSaveInstanceState(Bundle s) {
		s.putSerializable("dataCache", this.dataCache);
		s.putInt("numUsers", numUsers);
		s.putInt("numGuests", numGuests);
		super.onSaveInstanceState(s);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on any tab but the first sends the B_GOTO_TAB broadcast for tab 0 and consumes the
		// key; on tab 0 the default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (ScrollableTabActivity.CURRENT_TAB_IDX != 0)) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			this.sendBroadcast(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		ProgressDialog loadingDialog = null;

		switch (id) {

		case DIALOG_LOADING:

			loadingDialog = new ProgressDialog(this);

			loadingDialog.setMessage(getString(R.string.loading));

			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// request is null until doLoad has run, hence the check before
							// flagging the cancel.
							if (request != null)
								request.cancelRequest = true;
						}
					});

			dialog = loadingDialog;

			break;

		default:

			break;

		}

		return dialog;

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.online, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		// Refresh calls updatePage(false), which builds a new empty adapter and sends a new
		// request.
		case R.id.refresh:
			doRefresh();
			handled = true;
			break;

		default:

			handled = false;

			break;

		}

		return handled;

	}

	private void setTitle(String newTitle) {
		((RelativeLayout) findViewById(R.id.title_container))
				.setVisibility(View.VISIBLE);
		TextView title = ((TextView) findViewById(R.id.title_left));
		title.setText(newTitle);
	}

	private void doRefresh() {
		updatePage(false);
	}

	/**
	 * A new adapter is built on every call. With restored true it is filled from dataCache and
	 * titled at once; otherwise it starts empty and doLoad fetches the data.
	 */
	private void updatePage(boolean restored) {
		this.adapter = new OnlineAdapter(this);
		if (restored) {
			for (Object item : this.dataCache) {
				this.adapter.add(item);
			}

			// For example, numUsers 1 and numGuests 3 pick the singular user string and the plural
			// guests string.
			setTitle(MessageFormat.format(getString(R.string.onlinetitle), this.numUsers,
					this.numUsers == 1 ? getString(R.string.user)
							: getString(R.string.users), this.numGuests,
					this.numGuests == 1 ? getString(R.string.guest)
							: getString(R.string.guests)));
		}
		ListView list = ((ListView) findViewById(R.id.list));
		list.setAdapter(this.adapter);
		// The empty view is cleared so the no-online view stays hidden while loading;
		// processResponse sets it again.
		list.setEmptyView(null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				ListView lv = (ListView) l;
				OnlineActivity activity = (OnlineActivity) lv.getContext();
				// Reads the adapter field, so the click resolves against whichever adapter
				// updatePage installed last.
				Online online = (Online) adapter.getItem(position);
				Intent i = new Intent(activity, ProfileActivity.class);
				i.putExtra("userID", online.userID);
				activity.startActivity(i);
			}
		});
		if (!restored) {
			doLoad();
		}
	}

	private void doLoad() {
		// The dialog is shown before the request is created; cancelling it sets the cancel flag on
		// the request.
		showDialog(DIALOG_LOADING);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// response body received
				case HttpConnection.DID_SUCCEED:

					processResponse((String) msg.obj);

					break;

				default:

					break;
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "online");
		request.post(mainApp.getForumData().get(
				"forumURL")
				+ "/forumrunner/request.php");
	}

	public void processResponse(String response) {
		ListView list = ((ListView) findViewById(R.id.list));
		list.setEmptyView(findViewById(R.id.noonline));
		registerForContextMenu(list);
		// The old entries are cleared before parsing, so a refresh replaces the list rather than
		// appending to it, and a failed parse leaves it empty.
		adapter.removeAll();
		dataCache.clear();
		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("success")) {
				// When data has no users key, the counts and the title keep their earlier values.
				if (json.getJSONObject("data").has("users")) {
					JSONArray users = json.getJSONObject("data").getJSONArray(
							"users");
					for (int i = 0; i < users.length(); i++) {
						JSONObject obj = users.getJSONObject(i);
						Online o = new Online();
						o.userID = obj.optInt("userid");
						o.userName = obj.optString("username");
						o.avatar = obj.optString("avatarurl");
						adapter.add(o);
						dataCache.add(o);
					}
					// The user count is taken from the array length; the guest count comes from
					// the server's num_guests, or 0 if it is absent.
					numUsers = users.length();
					numGuests = json.getJSONObject("data").optInt("num_guests");
					setTitle(MessageFormat.format(getString(R.string.onlinetitle), numUsers,
							numUsers == 1 ? getString(R.string.user)
									: getString(R.string.users), numGuests,
							numGuests == 1 ? getString(R.string.guest)
									: getString(R.string.guests)));
				}
			} else {
				(new AlertDialog.Builder(this))
						.setTitle(getString(R.string.error))
						.setPositiveButton(R.string.ok, null)
						.setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			// Any exception here, including a missing success or data key, attaches the URL and
			// raw body to a silent ACRA report and shows the parse-error dialog.
			ErrorReporter
					.getInstance()
					.addCustomData(
							"REQUEST_URL",
							mainApp
									.getForumData().get("forumURL")
									+ "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			(new AlertDialog.Builder(this)).setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
		list.setSelection(0);
		// dismissDialog throws if the dialog was never shown, so the call is wrapped.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
