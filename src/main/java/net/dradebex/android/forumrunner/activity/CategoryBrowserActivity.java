/*
 * Browses the central directory one page at a time. Depending on listType, it lists a category's
 * subcategories and forums, new arrivals, or search results. doLoad shows a loading dialog and
 * sends the request for currentPage. processResponse appends section titles, categories, forums
 * and, while more forums remain, a load-more button, then dismisses the dialog. Tapping a category
 * opens another instance of this screen; tapping a forum caches it, makes it current and opens
 * ForumActivity.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.CategoryAdapter;
import net.dradebex.android.forumrunner.data.Category;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryBrowserActivity extends Activity {
	private static volatile ForumRunnerApplication mainApp;
	static final private int DIALOG_LOADING = 1;
	private CategoryAdapter adapter;
	/**
	 * The last request sent, kept so that cancelling the loading dialog can flag it.
	 */
	private HttpConnection request;
	private int listType;
	private int categoryID;
	private String searchQuery;
	/**
	 * The 1-based page sent with each request; refresh resets it and load-more advances it.
	 */
	private int currentPage = 1;
	/**
	 * Counts forums appended across pages and is compared with total_forums for the load-more
	 * button; 0 means the Forums heading has not been added yet.
	 */
	private int forumsShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		listType = getIntent().getIntExtra("listType", ForumRunnerActivity.MAIN_BROWSER);
		categoryID = getIntent().getIntExtra("categoryID", 0);
		searchQuery = getIntent().getStringExtra("searchQuery");
		setContentView(R.layout.categorylist);
		((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_left)).setText(getIntent().getStringExtra("categoryName"));

		adapter = new CategoryAdapter(this);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Object item = adapter.getItem(position);
				// Only Category rows respond here; section titles and buttons are ignored by this
				// listener.
				if (item instanceof Category) {
					openCategory((Category) item);
				}
			}
		});
		doLoad();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.loading));
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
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
		inflater.inflate(R.menu.category, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Clears the rows and counters, so the reload starts from page 1 with a fresh Forums
			// heading.
			adapter.removeAll();
			currentPage = 1;
			forumsShown = 0;
			doLoad();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onLoadMoreSelected() {
		// Removes the last row, then fetches the next page, whose rows are appended after the
		// current ones.
		adapter.removeLast();
		currentPage++;
		doLoad();
	}

	private void openCategory(Category category) {
		Intent i;
		if (category.isCategory) {
			i = new Intent(this, CategoryBrowserActivity.class);
			i.putExtra("categoryName", category.categoryName);
			i.putExtra("categoryID", category.categoryID);
		} else {
			// Caches the forum's name and URL under its ID and makes it current before
			// ForumActivity starts.
			mainApp.db.cacheForum(category.forumID, category.categoryName, category.forumURL);
			DataManager.getInstance(mainApp).setCurrentForumID(category.forumID);
			i = new Intent(this, ForumActivity.class);
			i.putExtra("forumID", category.forumID);
			i.putExtra("forumName", category.categoryName);
		}
		startActivity(i);
	}

	private void doLoad() {
		// processResponse dismisses the dialog, but the handler ignores every message except
		// DID_SUCCEED, so a failed request never reaches it.
		showDialog(DIALOG_LOADING);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String) msg.obj);
					break;
				default:
					break;
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		// Directory protocol: cmd=categories (categoryid) | newarrivals | searchforums (query), each with page and perpage.
		if (listType == ForumRunnerActivity.MAIN_NEW_ARRIVALS) {
			request.addParam("cmd", "newarrivals");
		} else if (listType == ForumRunnerActivity.MAIN_SEARCH) {
			request.addParam("cmd", "searchforums");
			request.addParam("query", searchQuery);
		} else {
			request.addParam("cmd", "categories");
			request.addParam("categoryid", String.valueOf(categoryID));
		}
		request.addParam("page", String.valueOf(currentPage));
		// perpage comes from the itemsPerPage setting, or 10 when it is unset.
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.post(ForumRunnerApplication.FR_URL);
	}

	public void processResponse(String response) {
		ListView list = (ListView) findViewById(R.id.list);
		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("success")) {
				JSONObject data = json.getJSONObject("data");
				JSONArray categories = data.optJSONArray("categories");
				// Categories get a heading on every page that has any, whereas the Forums heading
				// is added only once.
				if (categories != null && categories.length() > 0) {
					SectionTitle st = new SectionTitle();
					st.title = getString(R.string.categories);
					adapter.addSectionTitle(st);
					for (int i = 0; i < categories.length(); i++) {
						JSONObject obj = categories.getJSONObject(i);
						Category c = new Category();
						c.categoryID = obj.getInt("id");
						c.categoryName = obj.getString("name");
						c.categoryDescription = obj.optString("description", null);
						c.categoryIconURL = obj.optString("icon", null);
						adapter.addCategory(c);
					}
				}
				JSONArray forums = data.optJSONArray("forums");
				if (forums != null && forums.length() > 0) {
					if (forumsShown == 0) {
						SectionTitle st = new SectionTitle();
						st.title = getString(R.string.Forums);
						adapter.addSectionTitle(st);
					}
					for (int i = 0; i < forums.length(); i++) {
						JSONObject obj = forums.getJSONObject(i);
						Category c = new Category();
						// Forum rows are Category objects with isCategory false, carrying a forum
						// ID and URL.
						c.isCategory = false;
						c.forumID = obj.getInt("id");
						c.categoryName = obj.getString("name");
						c.categoryDescription = obj.optString("description", null);
						c.categoryIconURL = obj.optString("icon", null);
						c.forumURL = obj.getString("url");
						adapter.addCategory(c);
					}
					forumsShown += forums.length();
					// With 25 total forums and 10 per page, pages 1 and 2 reach 10 and 20 and add
					// the button; page 3 reaches 25 and adds none. A missing total_forums counts
					// as 0, so no button appears.
					if (forumsShown < data.optInt("total_forums")) {
						TextButton tb = new TextButton();
						tb.buttonText = getString(R.string.loadmoreforums);
						adapter.addTextButton(tb);
					}
				}
			} else {
				(new AlertDialog.Builder(this)).setTitle(getString(R.string.error))
						.setPositiveButton(R.string.ok, null)
						.setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			// Parse failures go silently to ACRA with the service URL and the raw reply attached,
			// and then show as a parse error.
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", ForumRunnerApplication.FR_URL);
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			(new AlertDialog.Builder(this)).setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
		// The empty view is attached only after a reply, so an empty list shows nothing while
		// loading.
		list.setEmptyView(findViewById(R.id.empty));
		try {
			// Any failure to dismiss is only logged.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
