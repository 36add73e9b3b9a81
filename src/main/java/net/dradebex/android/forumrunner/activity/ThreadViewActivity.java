/*
 * Shows one forum thread, CMS article, announcement or conversation and lets the user page through
 * it, select, quote, like, edit, report, reply to and moderate its posts. onCreate fills the
 * fields from the saved Bundle or the launching Intent. updatePage then builds a ThreadAdapter
 * and, unless restoring, calls doLoad, which posts to the forum's request.php; the Handler passes
 * the JSON text to processResponse. processResponse rebuilds the adapter rows together with the
 * parallel dataCache and frImages lists that onSaveInstanceState stores. Menu actions read the
 * fields processResponse sets (canPost, moderation, isSubscribed, threadLink), and selectedRows
 * with selectedQuotes carry a multi-post selection into multiquote replies and moderation deletes.
 * Editors start with request code 2, and any returned Intent with a true "success" extra reloads
 * at the LAST_POST page.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.DiggTitle;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog.OnChangePageListener;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding all thread-view state in instance fields. Network callbacks arrive through
 * Handlers created on the UI thread, so the fields are read and written on that thread.
 */
public class ThreadViewActivity extends Activity {

	/**
	 * Content kinds, taken from the "threadType" extra with THREAD_THREAD as the default. doLoad
	 * uses them to pick the request cmd, and the menus use them to hide actions that do not apply,
	 * such as editing in conversations.
	 */
	public static final int THREAD_THREAD = 1;
	public static final int THREAD_CMS_ARTICLE = 2;
	public static final int THREAD_ANNOUNCEMENT = 3;
	public static final int THREAD_CONVERSATION = 4;

	/**
	 * Single-bit flags combined in the moderation mask that the server sends as "mod".
	 * doModeration tests each bit with &; for example, a mask of 0x0030 offers both open and
	 * close. MOD_SPAM_CONTROLS is never offered as a choice; it switches the delete flows to fetch
	 * spam data first. MOD_UNDELETEPOST is only added to the menu beside MOD_DELETEPOST.
	 */
	public static final int MOD_DELETEPOST = 0x0001;
	public static final int MOD_STICK = 0x0002;
	public static final int MOD_UNSTICK = 0x0004;
	public static final int MOD_DELETETHREAD = 0x0008;
	public static final int MOD_OPEN = 0x0010;
	public static final int MOD_CLOSE = 0x0020;
	public static final int MOD_MOVETHREAD = 0x0040;
	public static final int MOD_SPAM_CONTROLS = 0x0080;
	public static final int MOD_UNDELETEPOST = 0x0100;

	/**
	 * User IDs from the "userids" array of a get_spam_data response. They are sent as a comma list
	 * in the "userids" parameter when posts or a thread are deleted as spam.
	 */
	private ArrayList<Integer> punitiveUserIDs = new ArrayList<Integer>();
	/**
	 * Maps a ban user-group ID to its display name, from "ban_usergroups". The names fill the ban
	 * spinner, and the chosen name is matched back to its ID when the delete is submitted.
	 */
	private HashMap<Integer, String> banUserGroups = new HashMap<Integer,String>();

	/**
	 * IDs passed to showDialog and dismissDialog; onCreateDialog builds the matching dialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;

	/**
	 * Sentinel values stored in currentPage and sent unchanged as the "page" parameter. After a
	 * successful load, processResponse replaces currentPage with the page number the server
	 * returns.
	 */
	private static final int LAST_POST = 7571719;
	private static final int LAST_PAGE = 999999;
	/**
	 * Application object, assigned again in every onCreate and used throughout for forum type
	 * checks, cookies and the forum URL.
	 */
	private static volatile ForumRunnerApplication mainApp;

	/**
	 * Replaced by a new ThreadAdapter on every updatePage call, so handlers always reach the
	 * current list through this field.
	 */
	private ThreadAdapter adapter;

	/**
	 * Is -1 when the Intent has no "threadID". doLoad sends it as articleid for CMS articles and
	 * as conversationid for conversations.
	 */
	private int threadID;
	private int forumID;
	/**
	 * When above -1, doLoad asks for the thread around this post. processResponse resets it to -1
	 * after a successful load, so that later page changes load by thread ID.
	 */
	private int postID;
	/**
	 * Value of "thread_link" from the last load; doOpenBrowser uses it only when isXEN() is true.
	 */
	private String threadLink;
	private String threadTitle;
	/**
	 * Page to request next. It may hold 0 or a sentinel before the first successful load, after
	 * which it holds the server's page number.
	 */
	private int currentPage;
	private int totalPosts;
	private boolean canPost;
	private boolean canAttach;
	/**
	 * Computed in processResponse as total posts divided by items per page, rounded up. It bounds
	 * the pager buttons and the jump dialog.
	 */
	private int numPages;
	private int threadType;
	private int announcementID;
	private boolean isSubscribed;
	/**
	 * Bit mask of MOD_* flags from the last load; 0 hides the moderation menu item.
	 */
	private int moderation;
	/**
	 * Thread tied to a CMS article, from the article response's "threadid". When it is above 0,
	 * replies and quotes target this thread instead of the article ID.
	 */
	private int associatedThreadID;
	/**
	 * Set from the "punitive" flag of spam data; it decides whether the ban-users controls appear
	 * and whether "banusers" is sent.
	 */
	private boolean punitive;
	private String punitiveUsers;

	/**
	 * Image maps with "img" and "tmb" keys, kept in step with adapter.frImages so they survive a
	 * saved state.
	 */
	private ArrayList<HashMap<String, String>> frImages = new ArrayList<HashMap<String, String>>();

	/**
	 * Stays null when no analytics ID is configured; processResponse checks it before tracking.
	 */
	GoogleAnalyticsTracker gan;

	/**
	 * Every row added to the adapter in processResponse, in the same order. updatePage re-adds
	 * them on restore, so the list comes back without a network call. Items must be Serializable
	 * to be stored in the Bundle.
	 */
	public ArrayList<Object> dataCache = new ArrayList<Object>();
	/**
	 * Post IDs chosen through the context menu's select item. selectedQuotes maps the same IDs to
	 * ready-made BBCode quotes, and the two are added and removed together.
	 */
	public ArrayList<Integer> selectedRows = new ArrayList<Integer>();
	public HashMap<Integer, String> selectedQuotes = new HashMap<Integer, String>();

	/**
	 * Holds the latest load or like request, so that cancelling the loading dialog can set its
	 * cancelRequest flag. Moderation and subscribe requests are kept in local variables instead.
	 */
	private HttpConnection request;

	/**
	 * Restores state or reads the launch extras, sets up the title bar, then hands off to
	 * updatePage.
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle icicle) {
		// The theme must be set before super.onCreate and setContentView so that the views
		// inflated later use it.
		setTheme(Theme.getTheme());
		super.onCreate(icicle);
		
		boolean restoring = false;

		mainApp = (ForumRunnerApplication) getApplicationContext();

		// An analytics session starts only when the data manager has an ID; otherwise gan stays
		// null.
		if (DataManager.getInstance(mainApp).getGoogleAnalyticsID() != null) {
			gan = GoogleAnalyticsTracker.getInstance();
			gan.startNewSession(DataManager.getInstance(mainApp).getGoogleAnalyticsID(), this);
		}

		// The Bundle keys mirror onSaveInstanceState one for one. Setting restoring to true makes
		// updatePage repopulate from dataCache instead of loading again.
		if (icicle != null) {
			dataCache = (ArrayList<Object>) icicle.getSerializable("dataCache");
			frImages = (ArrayList<HashMap<String, String>>) icicle.getSerializable("frImages");
			selectedRows = (ArrayList<Integer>) icicle.getSerializable("selectedRows");
			selectedQuotes = (HashMap<Integer, String>) icicle.getSerializable("selectedQuotes");
			threadID = icicle.getInt("threadID");
			forumID = icicle.getInt("forumID");
			announcementID = icicle.getInt("announcementID");
			postID = icicle.getInt("postID");
			threadLink = icicle.getString("threadLink");
			threadTitle = icicle.getString("threadTitle");
			currentPage = icicle.getInt("currentPage");
			totalPosts = icicle.getInt("totalPosts");
			canPost = icicle.getBoolean("canPost");
			canAttach = icicle.getBoolean("canAttach");
			numPages = icicle.getInt("numPages");
			isSubscribed = icicle.getBoolean("isSubscribed");
			moderation = icicle.getInt("moderation");
			threadType = icicle.getInt("threadType");
			associatedThreadID = icicle.getInt("associatedThreadID");
			punitive = icicle.getBoolean("punitive");
			punitiveUsers = icicle.getString("punitiveUsers");
			punitiveUserIDs = (ArrayList<Integer>) icicle.getSerializable("punitiveUserIDs");
			banUserGroups = (HashMap<Integer,String>) icicle.getSerializable("banUserGroups");

			restoring = true;
		} else {
			threadID = getIntent().getIntExtra("threadID", -1);
			forumID = getIntent().getIntExtra("forumID", -1);
			announcementID = getIntent().getIntExtra("announcementID", -1);
			postID = getIntent().getIntExtra("postID", -1);
			threadTitle = getIntent().getStringExtra("threadTitle");
			threadType = getIntent().getIntExtra("threadType", THREAD_THREAD);
			moderation = 0;
			isSubscribed = false;
			// A target post or a CMS article starts at page 0. Otherwise the "jumpToWhere" setting
			// chooses: "0" gives LAST_POST, "1" gives page 1, "2" gives LAST_PAGE. Any other
			// number leaves the field's default of 0, and non-numeric text makes Integer.valueOf
			// throw.
			if ((postID > -1) || (threadType == THREAD_CMS_ARTICLE)) {
				currentPage = 0;
			} else {
				switch (Integer.valueOf(ForumRunnerApplication.settings.getString("jumpToWhere", "0"))) {
				case 0:
					currentPage = LAST_POST;
					break;
				case 1:
					currentPage = 1;
					break;
				case 2:
					currentPage = LAST_PAGE;
					break;
				}
			}
			
			// An explicit "currentPage" extra of 0 or more overrides the page chosen above.
			if (getIntent().getIntExtra("currentPage", -1) > -1)
				currentPage = getIntent().getIntExtra("currentPage", -1);
			
		}

		setContentView(R.layout.threadlist);
		
		// Color.parseColor throws IllegalArgumentException for text it cannot parse, so the
		// configured header color must be in a form it accepts.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null)
			((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));

		// The title bar is hidden entirely when there is no title to show.
		if ((threadTitle != null) && (threadTitle.length() > 0)) {
			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
			TextView title = (TextView) findViewById(R.id.title_left);
			title.setText(threadTitle);
		} else {
			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.GONE);
		}

		// On restore this only rebinds cached rows; on a fresh start it also begins the network
		// load.
		updatePage(restoring);
	}

	/**
	 * Stores every field onCreate reads back; a new field needs a matching put here and get there.
	 * The lists are saved with putSerializable, so their contents must be Serializable.
	 */
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putInt("currentPage", currentPage);
		icicle.putInt("threadID", threadID);
		icicle.putInt("forumID", forumID);
		icicle.putInt("announcementID", announcementID);
		icicle.putInt("postID", postID);
		icicle.putInt("totalPosts", totalPosts);
		icicle.putInt("numPages", numPages);
		icicle.putBoolean("canPost", canPost);
		icicle.putBoolean("canAttach", canAttach);
		icicle.putBoolean("isSubscribed", isSubscribed);
		icicle.putSerializable("dataCache", dataCache);
		icicle.putSerializable("frImages", frImages);
		icicle.putSerializable("selectedRows", selectedRows);
		icicle.putSerializable("selectedQuotes", selectedQuotes);
		icicle.putInt("moderation", moderation);
		icicle.putInt("threadType", threadType);
		icicle.putInt("associatedThreadID", associatedThreadID);
		icicle.putBoolean("punitive", punitive);
		icicle.putString("punitiveUsers", punitiveUsers);
		icicle.putSerializable("punitiveUserIDs", punitiveUserIDs);
		icicle.putSerializable("banUserGroups", banUserGroups);
		icicle.putString("threadLink", threadLink);
		icicle.putString("threadTitle", threadTitle);

		super.onSaveInstanceState(icicle);
	}

	/**
	 * The Activity creates each dialog once and reuses it. onPagerClicked removes DIALOG_PAGE
	 * before showing it, so the PagerDialog is rebuilt with the current numPages.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(this.getString(R.string.loading));
			// Cancelling the progress dialog only flags the request held in the field; Handlers
			// for other requests still run when those requests finish.
			pd.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if (request != null)
						request.cancelRequest = true;
				}
			});
			break;
		case DIALOG_PAGE:
			dialog = new PagerDialog(this, numPages, new OnChangePageListener() {
				public void changePage(int newPage) {
					// Clamps the chosen page into 1..numPages. For example, with 5 pages, 8
					// becomes 5 and 0 becomes 1. Because the upper clamp runs second, numPages of
					// 0 yields page 0.
					if (newPage < 1)
						newPage = 1;
					if (newPage > numPages)
						newPage = numPages;
					currentPage = newPage;
					doLoad();
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.threadbrowser, menu);

		return true;
	}

	/**
	 * Builds the long-press menu for a post row, showing each action only when login state, post
	 * permissions and thread type allow it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Pager, ad, link and title rows are not Post objects, so they return before any menu is
		// inflated and show no menu.
		if (!(adapter.getItem(((AdapterContextMenuInfo) menuInfo).position) instanceof Post))
			return;
		Post p = (Post) adapter.getItem(((AdapterContextMenuInfo) menuInfo).position);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.threadcontext, menu);
		menu.setHeaderTitle(R.string.actions);

		MenuItem menuItem = menu.findItem(R.id.quote);
		menuItem.setVisible(DataManager.getInstance(mainApp).getLoggedIn());
		menuItem = menu.findItem(R.id.edit);
		menuItem.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && p.canEdit && (threadType != THREAD_CONVERSATION));
		menuItem = menu.findItem(R.id.like);
		// The title is thank/unthank when isVB() is true and like/unlike otherwise; the "un" form
		// is used when p.likes shows the user already likes the post.
		menuItem.setTitle(getResources().getString(p.likes ? (mainApp.isVB() ? R.string.unthank : R.string.unlike) : (mainApp.isVB() ? R.string.thank : R.string.like)));
		menuItem.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && p.canLike && (threadType != THREAD_CONVERSATION));
		menuItem = menu.findItem(R.id.report);
		// Report shows only when featureCheck accepts these version strings, the view is not a
		// conversation and the branding options have no FR_HIDE_REPORT entry.
		menuItem.setVisible(mainApp.featureCheck("1.6.1", "1.2.1", "1.0.0", "1.0.0", "1.0.0") && (threadType != THREAD_CONVERSATION) && (Branding.options.get("FR_HIDE_REPORT") == null));
		menuItem = menu.findItem(R.id.share);
		menuItem.setVisible(!Branding.IS_FREE);
		// This second call overrides the IS_FREE result above, so the share item is always hidden.
		menuItem.setVisible(false);
		menuItem = menu.findItem(R.id.sendpm);
		menuItem.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && (threadType != THREAD_CONVERSATION) ? true : false);
		menuItem = menu.findItem(R.id.select);
		// The select title tracks p.postSelected, which the select action below toggles.
		menuItem.setTitle(getResources().getString(p.postSelected ? (R.string.unselect) : R.string.select));
	}

	/**
	 * Runs the chosen context action on the post under the long press. The cast to Post holds
	 * because onCreateContextMenu inflates a menu only for Post rows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;

		AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		final Post p = (Post) adapter.getItem(adapterMenuInfo.position);

		switch (item.getItemId()) {
		case R.id.quote:
			doQuote(p);
			ret = true;
			break;
		case R.id.reply:
			doReply(true);
			ret = true;
			break;
		case R.id.edit:
			doEdit(p);
			ret = true;
			break;
		case R.id.like:
			doLike(p);
			ret = true;
			break;
		case R.id.report:
			doReport(p);
			ret = true;
			break;
		case R.id.select:
			// Builds the same quote text as doQuote. For example, user "bob" and post 42 with
			// isVB() true give [QUOTE="bob;42"]quoted text[/QUOTE] followed by two newlines; other
			// forums omit ";42".
			p.postSelected = !p.postSelected;
			if (p.postSelected) {
				String extra = "";
				if (mainApp.isVB())
					extra = ";" + p.postID;
				selectedRows.add(p.postID);
				selectedQuotes.put(p.postID, String.format("[QUOTE=\"%s%s\"]%s[/QUOTE]\n\n", p.postUsername, extra, p.quoteText));
			} else {
				// The cast to Integer makes the list call remove(Object), removing by value
				// instead of treating the post ID as an index.
				selectedRows.remove((Integer) p.postID);
				selectedQuotes.remove((Integer) p.postID);
			}
			adapter.notifyDataSetChanged();
			ret = true;
			break;
		case R.id.sendpm:
			// When isIPB() or isXEN() is true, messaging opens a new-conversation editor with
			// attachments off; otherwise it opens a private-message editor that follows the
			// thread's canAttach.
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("recipients", p.postUsername);
			if (mainApp.isIPB() || mainApp.isXEN()) {
				i.putExtra("canAttach", false);
				i.putExtra("editorType", EditorActivity.EDITOR_NEW_CONVERSATION);
			} else {
				i.putExtra("editorType", EditorActivity.EDITOR_PRIVATE_MESSAGE);
				i.putExtra("canAttach", canAttach);
			}

			startActivity(i);
			ret = true;
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Runs before each menu display, so visibility and titles reflect the fields as they are after
	 * the latest load or toggle.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem tmpMenu;

		tmpMenu = menu.findItem(R.id.reply);
		if (tmpMenu != null) {
			tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn() && canPost);
			// With posts selected, the reply item is titled multiquote, matching doReply(false),
			// which puts the selected quotes into the body.
			if (selectedRows.size() > 0)
				tmpMenu.setTitle(R.string.multiquote);
			else
				tmpMenu.setTitle(R.string.reply);
		}

		tmpMenu = menu.findItem(R.id.subscribe);
		if (tmpMenu != null) {
			if (DataManager.getInstance(mainApp).getLoggedIn() && (threadType == THREAD_THREAD)) {
				tmpMenu.setVisible(true);
				if (isSubscribed)
					tmpMenu.setTitle(getString(R.string.unsubscribe));
				else
					tmpMenu.setTitle(getString(R.string.subscribe));
			} else {
				tmpMenu.setVisible(false);
			}
		}

		// Branded builds hide home; this lookup assumes the inflated menu always contains a home
		// item.
		if (Branding.IS_BRANDED) {
			menu.findItem(R.id.home).setVisible(false);
		}

		tmpMenu = menu.findItem(R.id.moderation);
		if (tmpMenu != null) {
			// Moderation appears only for regular threads whose mask is nonzero.
			tmpMenu.setVisible((moderation != 0) && (threadType == THREAD_THREAD));
		}

		menu.findItem(R.id.openbrowser).setVisible(threadType == THREAD_THREAD);
		return true;
	}

	/**
	 * Returns true for refresh, home and reply. It returns false for subscribe, moderation and
	 * browser even though those actions run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
	        case R.id.refresh:
	        	doRefresh();
	        	break;
			// Result code 1 is set before finishing, and the main-menu intent is then started as a
			// new activity.
			case R.id.home:
				setResult(1);
				finish();
				Intent i = new Intent(Branding.INTENT_MAINMENU);
				startActivity(i);
				break;
			case R.id.reply:
				doReply(false);
				break;
			case R.id.subscribe:
				doSubscribe();
				ret = false;
				break;
			case R.id.moderation:
				doModeration();
				ret = false;
				break;
			case R.id.openbrowser:
				doOpenBrowser();
				ret = false;
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}
	
	/**
	 * Ignores requestCode and resultCode; any returned Intent with "success" true jumps to the
	 * LAST_POST page, clears selectedRows and reloads.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			boolean cancelled = data.getBooleanExtra("cancelled", false);
			boolean success = data.getBooleanExtra("success", false);
			if (success) {
				currentPage = LAST_POST;
				selectedRows.clear();
				doRefresh();
			}
		}
	}
	
	/**
	 * Rebuilds the adapter and reloads currentPage from the server, discarding the rows that are
	 * showing.
	 */
	private void doRefresh() {
		updatePage(false);
	}

	/**
	 * Builds a web URL for the thread from the forum URL and threadID according to the forum type.
	 * For example, threadID 123 with isVB() true gives <forumURL>/showthread.php?t=123. When
	 * isXEN() is true without a threadLink, or no type matches, url stays null and nothing opens.
	 */
	private void doOpenBrowser() {
		String url = null;
		if (mainApp.isVB()) {
			url = String.format("%s/showthread.php?t=%d", mainApp.getForumData().get("forumURL"), threadID);
		} else if (mainApp.isPHPBB()) {
			url = String.format("%s/viewtopic.php?t=%d", mainApp.getForumData().get("forumURL"), threadID);
		} else if (mainApp.isXEN() && (threadLink != null)) {
			url = threadLink;
		} else if (mainApp.isMYBB()) {
			url = String.format("%s/showthread.php?tid=%d", mainApp.getForumData().get("forumURL"), threadID);
		} else if (mainApp.isIPB()) {
			url = String.format("%s/index.php?/topic/%d-/", mainApp.getForumData().get("forumURL"), threadID);
		}

		if (url != null) {
			// EXTRA_APPLICATION_ID asks the browser to reuse the window it keeps for this package
			// instead of opening a new one each time.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(i);
		}

	}

	/**
	 * Limited builds only show the unregistered prompt. Otherwise it builds parallel choices and
	 * values lists from the mask in a fixed order, so the index the user taps selects the MOD_*
	 * value at the same index.
	 */
	private void doModeration() {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			final ArrayList<String> choices = new ArrayList<String>();
			final ArrayList<Number> values = new ArrayList<Number>();

			if ((moderation & MOD_OPEN) == MOD_OPEN) {
				choices.add(getString(R.string.openthread));
				values.add(MOD_OPEN);
			}
			if ((moderation & MOD_CLOSE) == MOD_CLOSE) {
				choices.add(getString(R.string.closethread));
				values.add(MOD_CLOSE);
			}
			if ((moderation & MOD_STICK) == MOD_STICK) {
				choices.add(getString(R.string.stickthread));
				values.add(MOD_STICK);
			}
			if ((moderation & MOD_UNSTICK) == MOD_UNSTICK) {
				choices.add(getString(R.string.unstickthread));
				values.add(MOD_UNSTICK);
			}
			if ((moderation & MOD_MOVETHREAD) == MOD_MOVETHREAD) {
				choices.add(getString(R.string.movethread));
				values.add(MOD_MOVETHREAD);
			}
			if ((moderation & MOD_DELETETHREAD) == MOD_DELETETHREAD) {
				choices.add(getString(R.string.deletethread));
				values.add(MOD_DELETETHREAD);
			}
			// Delete and undelete for posts need at least one selected post. Undelete is added
			// only when isVB(), isXEN() or isIPB() is true.
			if ((moderation & MOD_DELETEPOST) == MOD_DELETEPOST) {
				if (selectedRows.size() > 0) {
					choices.add(getString(R.string.deleteposts));
					values.add(MOD_DELETEPOST);
					if (mainApp.isVB() || mainApp.isXEN() || mainApp.isIPB()) {
						choices.add(getString(R.string.undeleteposts));
						values.add(MOD_UNDELETEPOST);
					}
				}
			}

			AlertDialog.Builder ab = new AlertDialog.Builder(this);

			// Runs the chosen moderation action. Each network step shows DIALOG_LOADING, and its
			// Handler acts only on DID_SUCCEED, ignoring other message codes.
			ab.setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final int type = values.get(which).intValue();
					switch (type) {
					// For isVB(), isXEN() or isIPB(): with the spam bit set, spam data is fetched
					// first and the delete dialog opens with that response; without it, the dialog
					// opens with null. For isPHPBB() or isMYBB(), a yes/no confirm sends
					// deletethread directly.
					case MOD_DELETETHREAD:
						if (mainApp.isVB() || mainApp.isXEN() || mainApp.isIPB()) {
							if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
								Handler handler = new Handler() {
									public void handleMessage(Message msg) {
										switch (msg.what) {
											case HttpConnection.DID_SUCCEED:
												try {
													// dismissDialog throws when the dialog was never
													// shown, so each call is wrapped and the exception
													// only logged.
													dismissDialog(DIALOG_LOADING);
												} catch (Exception e) {
													e.printStackTrace();
												}
												moderationDeletePostsOrThread(false, dialog, (String) msg.obj);
											break;
										}
									}
								};
								ThreadViewActivity.this.showDialog(DIALOG_LOADING);
								HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
								request.addParam("cmd", "get_spam_data");
								request.addParam("threadid", String.valueOf(threadID));
								request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
							} else {
								moderationDeletePostsOrThread(false, dialog, null);
							}
						} else if (mainApp.isPHPBB() || mainApp.isMYBB()) {
							// The confirm dialog uses the moderation list dialog's context; the
							// cast holds because that dialog came from an AlertDialog.Builder.
							AlertDialog.Builder ab = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
							ab.setMessage(R.string.deletethreadconfirm);
							ab.setTitle(R.string.deletethread);

							ab.setPositiveButton(ThreadViewActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									Handler handler = new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
												case HttpConnection.DID_SUCCEED:
													try {
														dismissDialog(DIALOG_LOADING);
													} catch (Exception e) {
														e.printStackTrace();
													}
													// A deleted thread cannot be shown again, so the
													// activity returns "success" to its caller and
													// finishes instead of refreshing.
													Intent i = new Intent();
													i.putExtra("success", true);
													setResult(0, i);
													ThreadViewActivity.this.finish();
												break;
											}
										}
									};

									ThreadViewActivity.this.showDialog(DIALOG_LOADING);
									HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
									request.addParam("cmd", "moderation");
									request.addParam("threadid", Integer.toString(threadID));
									request.addParam("do", "deletethread");
									request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
								}

							});
							ab.setNegativeButton(ThreadViewActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
								}

							});
							ab.show();
						}

						break;
					case MOD_STICK:
					case MOD_UNSTICK:
					case MOD_CLOSE:
					case MOD_OPEN:
					// Open, close, stick, unstick and undelete share one request, and a successful
					// response reloads the page.
					case MOD_UNDELETEPOST:
						ThreadViewActivity.this.showDialog(DIALOG_LOADING);

						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
									case HttpConnection.DID_SUCCEED:
										try {
											dismissDialog(DIALOG_LOADING);
										} catch (Exception e) {
											e.printStackTrace();
										}
										doRefresh();
									break;
								}
							}
						};

						HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
						request.addParam("cmd", "moderation");
						request.addParam("threadid", Integer.toString(threadID));
						// With isVB() true, open and close both send "openclosethread", and stick
						// and unstick both send "stick". Undelete sends the selected IDs joined by
						// commas, such as 12 and 15 becoming "12,15", and then clears the
						// selection.
						if (mainApp.isVB()) {
							switch (type) {
							case MOD_OPEN:
							case MOD_CLOSE:
								request.addParam("do", "openclosethread");
								break;
							case MOD_STICK:
							case MOD_UNSTICK:
								request.addParam("do", "stick");
								break;
							case MOD_UNDELETEPOST:
								String postIDs = "";
								int j = 0;
								for (Integer i: selectedRows) {
									if (j > 0)
										postIDs += ",";
									postIDs += i;
									j++;
								}
								request.addParam("do", "undeleteposts");
								request.addParam("postids", postIDs);
								selectedRows.clear();
								selectedQuotes.clear();
								break;
							default:
								break;
							}
						} else if (mainApp.isPHPBB() || mainApp.isXEN() || mainApp.isMYBB() || mainApp.isIPB()) {
							switch (type) {
							case MOD_OPEN:
								request.addParam("do", "unlock");
								break;
							case MOD_CLOSE:
								request.addParam("do", "lock");
								break;
							case MOD_STICK:
								request.addParam("do", "stick");
								break;
							case MOD_UNSTICK:
								request.addParam("do", "unstick");
								break;
							case MOD_UNDELETEPOST:
								if (mainApp.isXEN() || mainApp.isIPB()) {
									String postIDs = "";
									int j = 0;
									for (Integer i: selectedRows) {
										if (j > 0)
											postIDs += ",";
										postIDs += i;
										j++;
									}
									request.addParam("do", "undeleteposts");
									request.addParam("postids", postIDs);
									selectedRows.clear();
									selectedQuotes.clear();
								}
								break;
							default:
								break;
							}
						}
						request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
						break;
					// With the spam bit set, spam data for the selected posts is fetched and the
					// delete dialog opens with it. isPHPBB() or isMYBB() get a count confirm and
					// then a direct deleteposts, which finishes the activity. All other cases open
					// the delete dialog without spam data.
					case MOD_DELETEPOST:
						if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
							Handler spamHandler = new Handler() {
								public void handleMessage(Message msg) {
									switch (msg.what) {
										case HttpConnection.DID_SUCCEED:
											try {
												dismissDialog(DIALOG_LOADING);
											} catch (Exception e) {
												e.printStackTrace();
											}
											moderationDeletePostsOrThread(true, dialog, (String) msg.obj);
										break;
									}
								}
							};
							ThreadViewActivity.this.showDialog(DIALOG_LOADING);
							HttpConnection spamRequest = new HttpConnection(spamHandler, mainApp.cookieStore);
							spamRequest.addParam("cmd", "get_spam_data");
							String postIDs = "";
							int j = 0;
							for (Integer i: selectedRows) {
								if (j > 0)
									postIDs += ",";
								postIDs += i;
								j++;
							}
							spamRequest.addParam("postids", postIDs);
							spamRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
						} else if ((mainApp.isPHPBB()) || (mainApp.isMYBB())) {
							AlertDialog.Builder ab = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
							// MessageFormat places the number of selected posts into the confirm
							// text.
							ab.setMessage(MessageFormat.format(mainApp.getResources().getString(R.string.deletepostsconfirm), selectedRows.size()));
							ab.setTitle(R.string.deleteposts);

							ab.setPositiveButton(ThreadViewActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									Handler handler = new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
												case HttpConnection.DID_SUCCEED:
													try {
														dismissDialog(DIALOG_LOADING);
													} catch (Exception e) {
														e.printStackTrace();
													}
													Intent i = new Intent();
													i.putExtra("success", true);
													setResult(0, i);
													ThreadViewActivity.this.finish();
												break;
											}
										}
									};

									ThreadViewActivity.this.showDialog(DIALOG_LOADING);
									HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
									request.addParam("cmd", "moderation");
									request.addParam("do", "deleteposts");
									request.addParam("threadid", String.valueOf(threadID));
									String postIDs = "";
									int j = 0;
									for (Integer i: selectedRows) {
										if (j > 0)
											postIDs += ",";
										postIDs += i;
										j++;
									}
									request.addParam("postids", postIDs);
									request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
								}
							});

							ab.setNegativeButton(ThreadViewActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
								}

							});
							ab.show();
						} else {
							moderationDeletePostsOrThread(true, dialog, null);
						}
						break;
					// Fetches the forums the thread can move to, then shows a dialog with a forum
					// spinner and a redirect spinner; the OK button posts domovethread.
					case MOD_MOVETHREAD:
						Handler forumsHandler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
									case HttpConnection.DID_SUCCEED:
										try {
											dismissDialog(DIALOG_LOADING);
										} catch (Exception e) {
											e.printStackTrace();
										}
										final AlertDialog.Builder ab = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
										LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
										final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.movethread, null);

										final ArrayList<String> choices = new ArrayList<String>();
										final ArrayList<Integer> values = new ArrayList<Integer>();
										try {
											// When the forum list cannot be parsed, an alert shows
											// and break leaves the switch, so the move dialog
											// never opens.
											JSONObject json = new JSONObject((String) msg.obj);
											JSONArray forums = json.getJSONObject("data").getJSONArray("forums");

											for (int i = 0; i < forums.length(); i++) {
												choices.add(forums.getJSONObject(i).getString("title"));
												values.add(forums.getJSONObject(i).getInt("id"));
											}
										} catch (Exception e) {
											e.printStackTrace();
											mainApp.showAlert(ThreadViewActivity.this, getString(R.string.error), getString(R.string.parseerror));
											break;
										}

										// Only isVB() shows the rename field, prefilled with the
										// current title; the title is sent only in that case.
										if (!mainApp.isVB()) {
											((TextView) layout.findViewById(R.id.renametext)).setVisibility(View.GONE);
											((EditText) layout.findViewById(R.id.title)).setVisibility(View.GONE);
										} else {
											((EditText) layout.findViewById(R.id.title)).setVisibility(View.VISIBLE);
											((EditText) layout.findViewById(R.id.title)).setText(threadTitle);
										}

										Spinner forumSpinner = (Spinner) layout.findViewById(R.id.forum);

										ArrayAdapter<String> forumAdapter = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item,
												choices.toArray(new String[choices.size()]));

										forumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										forumSpinner.setAdapter(forumAdapter);

										// Redirect spinner position 0 sends redirect "perm", and
										// any other position sends "none".
										Spinner redirectSpinner = (Spinner) layout.findViewById(R.id.leaveredirect);

										ArrayAdapter<String> redirectAdapter = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, new String[] {
												ThreadViewActivity.this.getString(R.string.leaveredirect), ThreadViewActivity.this.getString(R.string.leavenoredirect) });
										redirectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										redirectSpinner.setAdapter(redirectAdapter);

										ab.setTitle(R.string.movethread);
										ab.setInverseBackgroundForced(true);
										ab.setView(layout);
										ab.setPositiveButton(ThreadViewActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												AlertDialog ad = (AlertDialog) dialog;

												Handler handler = new Handler() {
													public void handleMessage(Message msg) {
														switch (msg.what) {
															case HttpConnection.DID_SUCCEED:
																try {
																	dismissDialog(DIALOG_LOADING);
																} catch (Exception e) {
																	e.printStackTrace();
																}
																doRefresh();
															break;
														}
													}
												};

												ThreadViewActivity.this.showDialog(DIALOG_LOADING);
												HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
												request.addParam("cmd", "moderation");
												request.addParam("do", "domovethread");
												request.addParam("threadid", String.valueOf(threadID));
												// The spinner position indexes values, which holds
												// forum IDs in the same order as the titles shown.
												request.addParam("destforumid", String.valueOf(values.get(((Spinner) ad.findViewById(R.id.forum)).getSelectedItemPosition())));
												if (mainApp.isVB()) {
													request.addParam("title", ((EditText) ad.findViewById(R.id.title)).getText().toString());
												}

												if (((Spinner) ad.findViewById(R.id.leaveredirect)).getSelectedItemPosition() == 0) {
													request.addParam("redirect", "perm");
												} else {
													request.addParam("redirect", "none");
												}
												request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
											}
										});

										ab.setNegativeButton(ThreadViewActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});

										ab.show();
									break;
								}
							}
						};

						ThreadViewActivity.this.showDialog(DIALOG_LOADING);
						HttpConnection forumRequest = new HttpConnection(forumsHandler, mainApp.cookieStore);
						forumRequest.addParam("cmd", "moderation");
						forumRequest.addParam("threadid", String.valueOf(threadID));
						forumRequest.addParam("do", "getforums");
						forumRequest.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
						break;
					}
				}
			});
			ab.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			ab.setTitle(this.getString(R.string.moderationmenu));
			ab.show();
		}
	}

	/**
	 * Builds and shows the delete dialog for the selected posts (posts true) or the whole thread.
	 * A non-null response from get_spam_data can enable the delete-as-spam controls and fills the
	 * punitive fields the OK button later sends. The OK button posts the delete, then refreshes
	 * for posts or finishes with success for a thread.
	 */
	private void moderationDeletePostsOrThread(final boolean posts, final DialogInterface dialog, String response) {
		AlertDialog.Builder ab = new AlertDialog.Builder(((AlertDialog) dialog).getContext());
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.deletethread, null);
		final LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.main);

		TextView tv = (TextView) layout.findViewById(R.id.deletetext);
		if (posts) {
			tv.setText(MessageFormat.format(getString(R.string.howwouldyouliketodeleteposts), String.valueOf(selectedRows.size())));
		} else {
			tv.setText(getString(R.string.howwouldyouliketodeletethread));
		}

		boolean allowSpam = false;
		
		// Spam data is read only when the mask has the spam bit and a response was passed; a null
		// response leaves allowSpam false and the spam checkbox hidden.
		if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("success")) {
						// When isXEN() is true and the data says no_spam, spam deletion stays off
						// even though the request succeeded.
						if (!(mainApp.isXEN() && (json.getJSONObject("data").optBoolean("no_spam", false)))) {
							allowSpam = true;
							punitive = json.getJSONObject("data").optBoolean("punitive", false);
							JSONArray users = json.getJSONObject("data").getJSONArray("users");
							if ((users != null) && (users.length() > 0)) {
								// punitiveUsers is replaced only when the users array is
								// non-empty; otherwise it keeps its earlier value.
								punitiveUsers = users.join(", ");
							}
	
							if (punitive) {
								JSONObject groups = json.getJSONObject("data").optJSONObject("ban_usergroups");
								
								if ((groups != null) && (groups.length() > 0)) {
									final Iterator<String> keys = groups.keys();
									while (keys.hasNext()) {
										String groupID = keys.next();
										String groupName = groups.getString(groupID);
										
										// Group IDs arrive as JSON keys, which are strings, so
										// each is parsed into an Integer. A key that is not a
										// number throws and lands in the catch below.
										banUserGroups.put(new Integer(groupID), groupName);
									}
								}
								
								// Each user ID element is cast to String before parsing, so a
								// numeric JSON element throws ClassCastException, which leads to
								// the parse-error alert.
								JSONArray userIDs = json.getJSONObject("data").getJSONArray("userids");
								punitiveUserIDs.clear();
								if ((userIDs != null) && (userIDs.length() > 0)) {
									for (int i=0; i<userIDs.length(); i++) {
										punitiveUserIDs.add(new Integer((String) userIDs.get(i)));
									}
								}
							}
						}
					} else {
						new AlertDialog.Builder(((AlertDialog) dialog).getContext()).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null).setMessage(json.getString("message")).show();
					}
				} catch (Exception e) {
					// The request URL and the raw response are attached to the silent crash report
					// before the user sees a generic parse error.
					ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					ErrorReporter.getInstance().addCustomData("BADJSON", response);
					ErrorReporter.getInstance().handleSilentException(e);
		
					new AlertDialog.Builder(((AlertDialog) dialog).getContext()).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null).setMessage(getString(R.string.parseerror)).show();
					e.printStackTrace();
				}
				// Dismisses the loading dialog here as well; the catch covers the case where it is
				// no longer showing.
				try {
					ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Checking delete-as-spam reveals the spam controls. When isXEN() is true, the
			// delete-all text is replaced and its checkbox hidden, so "deleteother" is never sent
			// there.
			if (allowSpam) {
				CheckBox cb = (CheckBox) layout.findViewById(R.id.deleteasspam);
				cb.setVisibility(View.VISIBLE);
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						LinearLayout spamControls = (LinearLayout) layout.findViewById(R.id.spamcontrols);
						if (isChecked) {
							spamControls.setVisibility(View.VISIBLE);
							if (mainApp.isXEN()) {
								((TextView) spamControls.findViewById(R.id.spamdeletealltext)).setText(getString(R.string.xenforospam));
								((CheckBox) spamControls.findViewById(R.id.spamdeleteall)).setVisibility(View.GONE);
							} else {
								((CheckBox) spamControls.findViewById(R.id.spamdeleteall)).setVisibility(View.VISIBLE);
							}
							// The scroll is posted so that it runs after layout, when the scroll
							// view's height includes the newly shown controls.
							scrollView.post(new Runnable() { 
					        	public void run() { 
					        		scrollView.scrollTo(0, scrollView.getHeight()); 
					        	} 
					        });

							LinearLayout banUsers = (LinearLayout) spamControls.findViewById(R.id.banusers);
							// The ban section appears only when the spam data marked the delete as
							// punitive.
							if (punitive) {
								banUsers.setVisibility(View.VISIBLE);
								((TextView) banUsers.findViewById(R.id.affectedusers)).setText(MessageFormat.format(getString(R.string.affectedusers), punitiveUsers));
								CheckBox cb = (CheckBox) banUsers.findViewById(R.id.banaffectedusers);
								cb.setVisibility(View.VISIBLE);
								cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										// Ban options (user group, ban length) are built only when
										// isXEN() is false, which matches the submit code sending
										// them only when isVB() is true.
										if (!mainApp.isXEN()) {
											LinearLayout banOptions = (LinearLayout) banUsers.findViewById(R.id.banoptions);
											if (isChecked) {
												banOptions.setVisibility(View.VISIBLE);
												scrollView.post(new Runnable() { 
										        	public void run() { 
										        		scrollView.scrollTo(0, scrollView.getHeight()); 
										        	} 
										        });

												// Spinner order follows the HashMap's iteration
												// order; on submit the selected name is mapped back
												// to its group ID by comparing names.
												Iterator<Integer> keys = banUserGroups.keySet().iterator();
												final ArrayList<String> choices = new ArrayList<String>();
												while (keys.hasNext()) {
													choices.add(banUserGroups.get(keys.next()));
												}

												Spinner whereSpinner = (Spinner) banOptions.findViewById(R.id.banwheretomove);
												ArrayAdapter<String> whereAdapter = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, choices.toArray(new String[choices.size()]));
												whereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												whereSpinner.setAdapter(whereAdapter);

												Spinner liftSpinner = (Spinner) banOptions.findViewById(R.id.banliftwhen);
												// These labels are turned back into period codes by
												// getBanTime, so a new label needs a matching branch
												// there.
												ArrayAdapter<String> liftAdapter = new ArrayAdapter<String>(((AlertDialog) dialog).getContext(), android.R.layout.simple_spinner_item, 
														new String[] {
														ThreadViewActivity.this.getString(R.string.never),
														ThreadViewActivity.this.getString(R.string.oneday),
														ThreadViewActivity.this.getString(R.string.twodays),
														ThreadViewActivity.this.getString(R.string.threedays),
														ThreadViewActivity.this.getString(R.string.fourdays),
														ThreadViewActivity.this.getString(R.string.fivedays),
														ThreadViewActivity.this.getString(R.string.sixdays),
														ThreadViewActivity.this.getString(R.string.sevendays),
														ThreadViewActivity.this.getString(R.string.eightdays),
														ThreadViewActivity.this.getString(R.string.tendays),
														ThreadViewActivity.this.getString(R.string.twoweeks),
														ThreadViewActivity.this.getString(R.string.threeweeks),
														ThreadViewActivity.this.getString(R.string.onemonth),
														ThreadViewActivity.this.getString(R.string.twomonths),
														ThreadViewActivity.this.getString(R.string.threemonths),
														ThreadViewActivity.this.getString(R.string.fourmonths),
														ThreadViewActivity.this.getString(R.string.fivemonths),
														ThreadViewActivity.this.getString(R.string.sixmonths),
														ThreadViewActivity.this.getString(R.string.oneyear),
														ThreadViewActivity.this.getString(R.string.twoyears)
													});
												liftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												liftSpinner.setAdapter(liftAdapter);
											} else {
												banOptions.setVisibility(View.GONE);
											}
										}
									}
								});
							} else {
								banUsers.setVisibility(View.GONE);
							}
						} else {
							spamControls.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		if (posts) {
			ab.setTitle(R.string.deleteposts);
		} else {
			ab.setTitle(R.string.deletethread);
		}

		ab.setInverseBackgroundForced(true);
		ab.setView(scrollView);

		// Submits the delete with the choices made in the dialog. Success refreshes the page for
		// posts, or returns success and finishes for a thread.
		ab.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog ad = (AlertDialog) dialog;

				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case HttpConnection.DID_SUCCEED:
								try {
									ThreadViewActivity.this.dismissDialog(DIALOG_LOADING);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (posts) {
									doRefresh();
								} else {
									Intent i = new Intent();
									i.putExtra("success", true);
									setResult(0, i);
									ThreadViewActivity.this.finish();
								}
							break;
						}
					}
				};

				// Joins the selected IDs with commas, then clears the selection before the request
				// goes out, so it is cleared even if the request fails.
				String postIDs = "";
				int i = 0;
				for (Integer p: selectedRows) {
					if (i > 0)
						postIDs += ",";
					postIDs += p;
					i++;
				}
				
				selectedRows.clear();
				selectedQuotes.clear();

				boolean deleteAsSpam = false;
				
				// Delete-as-spam requires both the spam bit and the checkbox. The checkbox is in
				// the layout even when hidden, so the lookup does not return null.
				if ((moderation & MOD_SPAM_CONTROLS) == MOD_SPAM_CONTROLS) {
					if (((CheckBox) layout.findViewById(R.id.deleteasspam)).isChecked()) {
						deleteAsSpam = true;
					}
				}
				
				showDialog(DIALOG_LOADING);
				final HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
				request.addParam("cmd", "moderation");
				if (posts) {
					request.addParam("postids", postIDs);
					// Spam deletes use "dodeletespam" for both posts and threads; "type" below
					// tells the two apart.
					request.addParam("do", deleteAsSpam?"dodeletespam":"dodeleteposts");
				} else {
					request.addParam("threadid", Integer.toString(threadID));
					request.addParam("do", deleteAsSpam?"dodeletespam":"dodeletethread");
				}
				request.addParam("deletereason", ((EditText) ad.findViewById(R.id.reason)).getText().toString());
				// Attachments are always kept. A soft delete sends deletetype 1 and a remove sends
				// 2; with neither button checked, no deletetype is sent.
				request.addParam("keepattachments", "1");
				switch (((RadioGroup) ad.findViewById(R.id.deletehow)).getCheckedRadioButtonId()) {
				case R.id.softdelete:
					request.addParam("deletetype", "1");
					break;
				case R.id.remove:
					request.addParam("deletetype", "2");
					break;
				}

				// Spam controls
				if (deleteAsSpam) {
					// Spam parameters: the target type, optional "deleteother", and the user IDs
					// from the spam data, joined by commas.
					request.addParam("type", posts?"post":"thread");
					if (((CheckBox) layout.findViewById(R.id.spamdeleteall)).isChecked()) {
						request.addParam("deleteother", "1");
					}
					
					String userIDs = "";
					for (i=0; i<punitiveUserIDs.size(); i++) {
						if (i != 0) userIDs += ",";
						userIDs += punitiveUserIDs.get(i);
					}
					request.addParam("userids", userIDs);
					
					// "banusers" needs both punitive spam data and the ban checkbox. The group,
					// period and reason are added only when isVB() is true.
					if (punitive && ((CheckBox) layout.findViewById(R.id.banaffectedusers)).isChecked()) {
						request.addParam("banusers", "1");
						
						if (mainApp.isVB()) {
							String bannedUserGroupValue = (String) ((Spinner) layout.findViewById(R.id.banwheretomove)).getSelectedItem();
							Iterator<Integer> keys = banUserGroups.keySet().iterator();
							while (keys.hasNext()) {
								Integer key = keys.next();
								// The first group whose name equals the selected text wins, so two
								// groups with the same name resolve to whichever the map yields
								// first.
								if (banUserGroups.get(key).equals(bannedUserGroupValue)) {
									request.addParam("usergroupid", String.valueOf(key));
									break;
								}
							}
							request.addParam("period", getBanTime((String) ((Spinner) layout.findViewById(R.id.banliftwhen)).getSelectedItem()));
							request.addParam("reason", ((EditText) layout.findViewById(R.id.banreason)).getText().toString());
						}
					}
				}
				
				request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

			}

		});

		ab.setNegativeButton(ThreadViewActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}

		});
		ab.show();
	}
	
	/**
	 * Maps a localized ban-length label back to a period code by comparing it with each string
	 * resource. For example, the two-weeks label gives "D_14". The "never" label, or any text that
	 * matches nothing, falls through to "PERMANENT".
	 */
	private String getBanTime(String banTime) {
		String period = "PERMANENT";
		
		if (banTime.equals(getString(R.string.oneday))) {
			period = "D_1";
		} else if (banTime.equals(getString(R.string.twodays))) {
			period = "D_2";
		} else if (banTime.equals(getString(R.string.threedays))) {
			period = "D_3";
		} else if (banTime.equals(getString(R.string.fourdays))) {
			period = "D_4";
		} else if (banTime.equals(getString(R.string.fivedays))) {
			period = "D_5";
		} else if (banTime.equals(getString(R.string.sixdays))) {
			period = "D_6";
		} else if (banTime.equals(getString(R.string.sevendays))) {
			period = "D_7";
		} else if (banTime.equals(getString(R.string.eightdays))) {
			period = "D_8";
		} else if (banTime.equals(getString(R.string.tendays))) {
			period = "D_10";
		} else if (banTime.equals(getString(R.string.twoweeks))) {
			period = "D_14";
		} else if (banTime.equals(getString(R.string.threeweeks))) {
			period = "D_21";
		} else if (banTime.equals(getString(R.string.onemonth))) {
			period = "M_1";
		} else if (banTime.equals(getString(R.string.twomonths))) {
			period = "M_2";
		} else if (banTime.equals(getString(R.string.threemonths))) {
			period = "M_3";
		} else if (banTime.equals(getString(R.string.fourmonths))) {
			period = "M_4";
		} else if (banTime.equals(getString(R.string.fivemonths))) {
			period = "M_5";
		} else if (banTime.equals(getString(R.string.sixmonths))) {
			period = "M_6";
		} else if (banTime.equals(getString(R.string.oneyear))) {
			period = "Y_1";
		} else if (banTime.equals(getString(R.string.twoyears))) {
			period = "Y_2";
		}

		return period;
		
	}
	/**
	 * Sends subscribe or unsubscribe depending on the current isSubscribed. The flag flips and a
	 * toast shows only when the response parses and has success true. A false success shows the
	 * server message, and a parse failure is only logged.
	 */
	private void doSubscribe() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						if (!json.getBoolean("success")) {
							mainApp.showAlert(ThreadViewActivity.this, getString(R.string.error), json.getString("message"));
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					isSubscribed = !isSubscribed;
					Toast.makeText(mainApp, ThreadViewActivity.this.getString(isSubscribed ? R.string.youhavebeensubscribed : R.string.youhavebeenunsubscribed), Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		if (isSubscribed) {
			request.addParam("cmd", "unsubscribe_thread");
		} else {
			request.addParam("cmd", "subscribe_thread");
			// Only isVB() and isXEN() get "emailupdate" set to 0 when subscribing.
			if (mainApp.isVB() || mainApp.isXEN()) {
				request.addParam("emailupdate", "0");
			}
		}
		request.addParam("threadid", String.valueOf(threadID));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");

	}

	/**
	 * Opens the editor for a reply and expects a result with request code 2. The context-menu
	 * reply passes true, so it never includes the multiquote selection.
	 */
	private void doReply(boolean ignoreMulti) {

		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			if ((threadType == THREAD_CMS_ARTICLE) && (associatedThreadID > 0)) {
				i.putExtra("threadID", associatedThreadID);
			} else {
				i.putExtra("threadID", threadID);
			}
			i.putExtra("forumID", forumID);
			i.putExtra("canAttach", canAttach);
			if ((selectedRows.size() > 0) && !ignoreMulti) {
				String quote = "";
				// Sorting by post ID orders the quotes by post ID; for example, selecting 30 and
				// then 12 gives the quote for 12 first.
				Collections.sort(selectedRows);
				Iterator<Integer> it = selectedRows.iterator();
				while (it.hasNext()) {
					Integer postID = it.next();
					quote += selectedQuotes.get(postID);
				}
				i.putExtra("body", quote);
			}

			if (threadType == THREAD_CONVERSATION)
				i.putExtra("editorType", EditorActivity.EDITOR_CONVERSATION_REPLY);
			startActivityForResult(i, 2);
		}
	}

	/**
	 * Opens the editor with a single quote of post p, built in the same format as the select
	 * action, and targets the associated thread for CMS articles that have one.
	 */
	public void doQuote(Post p) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			String extra = "";
			Intent i = new Intent(this, EditorActivity.class);
			if ((threadType == THREAD_CMS_ARTICLE) && (associatedThreadID > 0)) {
				i.putExtra("threadID", associatedThreadID);
			} else {
				i.putExtra("threadID", threadID);
			}
			i.putExtra("canAttach", canAttach);
			i.putExtra("forumID", forumID);
			if (mainApp.isVB())
				extra = ";" + p.postID;
			i.putExtra("body", String.format("[QUOTE=\"%s%s\"]%s[/QUOTE]\n\n", p.postUsername, extra, p.quoteText));

			if (threadType == THREAD_CONVERSATION)
				i.putExtra("editorType", EditorActivity.EDITOR_CONVERSATION_REPLY);
			startActivityForResult(i, 2);
		}
	}

	/**
	 * Sends cmd "like" for the post whatever its current likes state is, then reloads the page on
	 * success. Storing the request in the field lets the loading dialog's cancel flag reach it.
	 */
	public void doLike(Post p) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			showDialog(DIALOG_LOADING);
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case HttpConnection.DID_SUCCEED:
							try {
								dismissDialog(DIALOG_LOADING);
							} catch (Exception e) {
								e.printStackTrace();
							}
							doRefresh();
						break;
					}
				}
			};

			request = new HttpConnection(handler, mainApp.cookieStore);
			request.addParam("cmd", "like");
			request.addParam("postid", Integer.toString(p.postID));
			request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
		}
	}

	/**
	 * Opens the editor on the post's editText; the post's forum ID is added only when isPHPBB() is
	 * true.
	 */
	public void doEdit(Post p) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("postID", p.postID);
			if (mainApp.isPHPBB())
				i.putExtra("forumID", p.forumID);
			i.putExtra("body", p.editText);
			i.putExtra("editorType", EditorActivity.EDITOR_POST_EDIT);
			startActivityForResult(i, 2);
		}
	}
	
	/**
	 * Opens the editor in report mode for the post; the post's forum ID is added only when
	 * isPHPBB() is true.
	 */
	public void doReport(Post p) {
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("postID", p.postID);
			if (mainApp.isPHPBB())
				i.putExtra("forumID", p.forumID);
			i.putExtra("editorType", EditorActivity.EDITOR_REPORT);
			startActivityForResult(i, 2);
		}
	}

	/**
	 * Binds a new adapter to the list. When restoring, it re-adds the cached rows, images and page
	 * figures, so the saved page shows without a request; otherwise it starts doLoad.
	 */
	private void updatePage(boolean restoring) {
		adapter = new ThreadAdapter(this);

		if (restoring) {
			Iterator<Object> it = dataCache.iterator();
			while (it.hasNext()) {
				adapter.add(it.next());
			}
			adapter.frImages = frImages;
			adapter.currentPage = currentPage;
			adapter.numPages = numPages;
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		registerForContextMenu(list);

		// No empty view is set while loading, so the "no visible threads" view cannot flash before
		// processResponse sets it.
		list.setEmptyView(null);

		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListView listView = (ListView) parent;
				ThreadViewActivity activity = (ThreadViewActivity) listView.getContext();

				// Subtracting the header count turns the list position into an adapter index.
				position -= listView.getHeaderViewsCount();

				Object o = listView.getAdapter().getItem(position);

				// Only the poll link row reacts to a tap; it opens PollActivity for this thread.
				if (o instanceof LinkRow) {
					Intent i = new Intent(activity, PollActivity.class);
					i.putExtra("threadID", threadID);
					activity.startActivity(i);
				}
			}
		});

		if (!restoring)
			doLoad();

	}

	/**
	 * Shows the loading dialog and posts the request for the current page. The cmd and ID
	 * parameters depend on threadType, and "perpage" comes from the "itemsPerPage" setting with a
	 * default of 10. Only DID_SUCCEED reaches processResponse, which dismisses the dialog.
	 */
	private void doLoad() {
		showDialog(DIALOG_LOADING);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HttpConnection.DID_SUCCEED:
						processResponse((String) msg.obj);
					break;
				}
			}
		};

		request = new HttpConnection(handler, mainApp.cookieStore);
		switch (threadType) {
		case THREAD_THREAD:
			request.addParam("cmd", "get_thread");
			// When loading around a post, the thread ID is sent too when it is known.
			if (postID > -1) {
				request.addParam("postid", Integer.toString(postID));
				if (threadID > -1)
					request.addParam("threadid", Integer.toString(threadID));
			} else {
				request.addParam("threadid", Integer.toString(threadID));
			}
			break;
		case THREAD_CMS_ARTICLE:
			request.addParam("cmd", "get_cms_article");
			request.addParam("articleid", Integer.toString(threadID));
			break;
		case THREAD_ANNOUNCEMENT:
			request.addParam("cmd", "get_announcement");
			request.addParam("forumid", Integer.toString(forumID));
			// Without an announcement ID, only the forum ID is sent.
			if (announcementID > -1) {
				request.addParam("announcementid", Integer.toString(announcementID));
			}
			break;
		case THREAD_CONVERSATION:
			request.addParam("cmd", "get_conversation");
			request.addParam("conversationid", Integer.toString(threadID));
			break;
		}
		request.addParam("page", Integer.toString(currentPage));
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	/**
	 * Button codes are 0 first, 1 previous, 2 next, 3 last and 4 jump. A load starts only when the
	 * page actually changed, so pressing next on the last page does nothing. Jump discards the old
	 * PagerDialog so that it is rebuilt with the current page count.
	 */
	public void onPagerClicked(int button) {
		boolean changed = false;
		// 0 first, 1 previous, 2 next, 3 last, 4 jump to page
		switch (button) {
		case 0:
			if (currentPage != 1) {
				currentPage = 1;
				changed = true;
			}
			break;
		case 1:
			if (currentPage > 1) {
				currentPage--;
				changed = true;
			}
			break;
		case 2:
			if (currentPage < numPages) {
				currentPage++;
				changed = true;
			}
			break;
		case 3:
			if (currentPage != numPages) {
				currentPage = numPages;
				changed = true;
			}
			break;
		case 4:
			removeDialog(DIALOG_PAGE);
			showDialog(DIALOG_PAGE);
			break;
		}
		
		if (changed)
			doLoad();
	}

	/**
	 * Parses a load response and rebuilds the list: the pager, recipients, permissions, poll link,
	 * digg row, posts with their images, ads and a bottom pager, then scrolls to a requested post.
	 * Errors show an alert, and the loading dialog is dismissed on every path.
	 */
	public void processResponse(String response) {
		ListView list = (ListView) findViewById(R.id.list);
		// Sets the empty view only now, so an empty result shows the "no visible threads" view.
		list.setEmptyView(findViewById(R.id.novisiblethreads));

		try {
			JSONObject json = new JSONObject(response);

			// Notice counts are stored only for logged-in users; missing values count as 0.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}

			// Tracks a page view whose path depends on the content type; an unknown ID of -1
			// tracks the bare path. dispatch then sends the queued hits.
			if (gan != null) {
				switch (threadType) {
				case THREAD_THREAD:
					if (threadID > -1)
						gan.trackPageView("/thread/" + Integer.toString(threadID));
					else
						gan.trackPageView("/thread");
					break;
				case THREAD_CMS_ARTICLE:
					if (threadID > -1)
						gan.trackPageView("/article/" + Integer.toString(threadID));
					else
						gan.trackPageView("/article");
					break;
				case THREAD_ANNOUNCEMENT:
					if (forumID > -1)
						gan.trackPageView("/announcement/" + Integer.toString(forumID));
					else
						gan.trackPageView("/announcement");
					break;
				case THREAD_CONVERSATION:
					if (threadID > -1)
						gan.trackPageView("/conversation/" + Integer.toString(threadID));
					else
						gan.trackPageView("/conversation");
					break;
				}

				gan.dispatch();
			}
			Post p;
			WebAd webAd;

			// The adapter and both caches are cleared before success is checked, so an error
			// response or a parse failure leaves an empty list.
			adapter.removeAll();
			adapter.frImages.clear();
			dataCache.clear();
			frImages.clear();

			if (json.getBoolean("success")) {
				totalPosts = json.getJSONObject("data").optInt("total_posts");
				currentPage = json.getJSONObject("data").optInt("page");
				// Rounds up; for example, 23 posts at 10 per page gives 3 pages, and 0 posts gives
				// 0 pages.
				numPages = (int) Math.ceil(totalPosts * 1.0 / (Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10")) * 1.0));

				if ((threadType == THREAD_CMS_ARTICLE) && json.getJSONObject("data").has("threadid")) {
					associatedThreadID = json.getJSONObject("data").getInt("threadid");
				}

				// possibleBoolean reads the raw "subscribed" value; the menu title depends on the
				// result.
				isSubscribed = ForumRunnerApplication.possibleBoolean(json.getJSONObject("data").opt("subscribed"));

				adapter.currentPage = currentPage;
				adapter.numPages = numPages;

				// Pagers appear only for more than one page: one above the posts with textTop
				// false and one below with textTop true.
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = false;
					adapter.addPager(newPager);
					dataCache.add(newPager);
				}

				if (threadType == THREAD_CONVERSATION) {
					String recipients = json.getJSONObject("data").optString("recipients", null);
					if (recipients != null) {
						SectionTitle st = new SectionTitle();
						st.title = recipients;
						adapter.add(st);
						dataCache.add(st);
					}
				}

				canAttach = json.getJSONObject("data").optBoolean("canattach", true);

				// canPost is false unless the response includes "canpost".
				if (json.getJSONObject("data").has("canpost")) {
					canPost = ForumRunnerApplication.possibleBoolean(json.getJSONObject("data").opt("canpost"));
				} else {
					canPost = false;
				}
				
				moderation = json.getJSONObject("data").optInt("mod", 0);

				// A poll ID above 0 adds the LinkRow that opens PollActivity when tapped.
				int pollID = json.getJSONObject("data").optInt("pollid", -1);
				if (pollID > 0) {
					LinkRow lr = new LinkRow();
					adapter.addLinkRow(lr);
					dataCache.add(lr);
				}

				if (json.getJSONObject("data").optBoolean("show_diggs", false)) {
					DiggTitle dt = new DiggTitle();
					dt.threadID = threadID;
					dt.diggCount = json.getJSONObject("data").optInt("digg_count", 0);
					dt.hasDigged = json.getJSONObject("data").optBoolean("has_digged", false);
					dt.title = threadTitle;
					adapter.add(dt);
					dataCache.add(dt);
				}
				
				threadLink = json.getJSONObject("data").optString("thread_link", null);

				if (json.getJSONObject("data").has("posts")) {
					JSONArray posts = json.getJSONObject("data").getJSONArray("posts");

					for (int i = 0; i < posts.length(); i++) {
						p = new Post();
						if (posts.getJSONObject(i).has("avatarurl"))
							p.postAvatar = posts.getJSONObject(i).getString("avatarurl");
						// An unknown forum ID of -1 is replaced by the first post's forum_id,
						// which later replies then use.
						if (forumID < 0) {
							forumID = posts.getJSONObject(i).optInt("forum_id");
						}
						p.forumID = posts.getJSONObject(i).optInt("forum_id");
						p.postID = posts.getJSONObject(i).optInt("post_id");
						p.postUserID = posts.getJSONObject(i).optInt("userid");
						p.postUsername = posts.getJSONObject(i).optString("username");
						// Deleted posts show a "deleted by" text, with the reason when one is
						// given, and keep no quote or edit text.
						if (posts.getJSONObject(i).optBoolean("deleted")) {
							p.isDeleted = true;
							if (posts.getJSONObject(i).has("del_reason")) 
								p.postText = MessageFormat.format(ThreadViewActivity.this.getString(R.string.deletedbyreason), posts.getJSONObject(i).optString("del_username",""), posts.getJSONObject(i).optString("del_reason",""));
							else
								p.postText = MessageFormat.format(ThreadViewActivity.this.getString(R.string.deletedby), posts.getJSONObject(i).optString("del_username",""));
						} else {
							p.postText = posts.getJSONObject(i).optString("text");
							p.quoteText = posts.getJSONObject(i).optString("quotable");
							p.editText = posts.getJSONObject(i).optString("edittext");
							
							// Each thumbnail URL is appended to the post HTML as an inline img
							// tag.
							if (posts.getJSONObject(i).has("image_thumbs")) {
								JSONArray imageThumbs = posts.getJSONObject(i).getJSONArray("image_thumbs");
								for (int j=0; j < imageThumbs.length(); j++) {
									p.postText += "<img class=\"inlineImage\" src=\"" + imageThumbs.getString(j) + "\"/>";
								}
							}
						}
						p.postDate = posts.getJSONObject(i).optString("post_timestamp");
						p.postUserTitle = posts.getJSONObject(i).optString("usertitle");
						p.postNumPosts = posts.getJSONObject(i).optString("numposts");
						p.canEdit = ForumRunnerApplication.possibleBoolean(posts.getJSONObject(i).opt("canedit"));
						p.canLike = posts.getJSONObject(i).optBoolean("canlike", false);
						p.likes = posts.getJSONObject(i).optBoolean("likes", false);
						p.likesText = posts.getJSONObject(i).optString("likestext", null);
						p.likesUsers = posts.getJSONObject(i).optString("likesusers", null);
						p.canPost = canPost;

						// "fr_images" is read in preference to "images". Thumbnails use the
						// server's "tmb" when present. Otherwise, with the remoteThumbnailer
						// setting on, they use the forum's image.php at 120 by 120, and when it is
						// off they use the full image URL.
						if (posts.getJSONObject(i).has("fr_images")) {
							JSONArray images = posts.getJSONObject(i).getJSONArray("fr_images");
							for (int j = 0; j < images.length(); j++) {
								JSONObject o = images.getJSONObject(j);
								HashMap<String, String> newImage = new HashMap<String, String>();
								newImage.put("img", mainApp.encodeURL(o.getString("img")));
								if (o.has("tmb")) {
									newImage.put("tmb", mainApp.encodeURL(o.getString("tmb")));
								} else {
									if (ForumRunnerApplication.settings.getBoolean("remoteThumbnailer", false)) {
										newImage.put("tmb", String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", mainApp.getForumData().get("forumURL"), Uri.encode(mainApp.encodeURL(o.getString("img")))));
									} else {
										newImage.put("tmb", mainApp.encodeURL(o.getString("img")));
									}
								}
								adapter.frImages.add(newImage);
								frImages.add(newImage);
							}
						} else if (posts.getJSONObject(i).has("images")) {
							JSONArray images = posts.getJSONObject(i).getJSONArray("images");
							for (int j = 0; j < images.length(); j++) {
								HashMap<String, String> newImage = new HashMap<String, String>();
								newImage.put("img", images.getString(j));
								if (ForumRunnerApplication.settings.getBoolean("remoteThumbnailer", false)) {
									newImage.put("tmb", String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", mainApp.getForumData().get("forumURL"), Uri.encode(images.getString(j))));
								} else {
									newImage.put("tmb", images.getString(j));
								}
								adapter.frImages.add(newImage);
								frImages.add(newImage);
							}
						}
						
						adapter.addPost(p);
						dataCache.add(p);
						// A top ad goes right after the first post when showAds allows it. The
						// provider flag depends on the branding and data manager IDs, and both
						// flags stay false when neither ID is set.
						if ((i == 0) && mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_TOPTHREAD)) {
							webAd = new WebAd();
							if (Branding.options.get("FR_JUMPTAP_PUBLISHER_ID") != null) {
								webAd.isJumpTap = true;
							} else if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
								webAd.isAdMob = true;
							}
							webAd.location = "tt";
							adapter.add(webAd);
							dataCache.add(webAd);
						}
					}
					// A bottom ad is added only when the page has more than two posts and showAds
					// allows it.
					if ((posts.length() > 2) && mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_BOTTOMTHREAD)) {
						webAd = new WebAd();
						if (Branding.options.get("FR_JUMPTAP_PUBLISHER_ID") != null) {
							webAd.isJumpTap = true;
						} else if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
							webAd.isAdMob = true;
						}
						webAd.location = "tb";
						adapter.add(webAd);
						dataCache.add(webAd);
					}
				}
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = true;
					adapter.addPager(newPager);
					dataCache.add(newPager);
				}
				
				// Finds the row of "gotopostid" among the post rows. It scrolls only when that
				// post is not the first post on the page; for example, a target that is the third
				// post gives postNum 2, and the list selects that post's row index.
				int scrollToPost = json.getJSONObject("data").optInt("gotopostid");
				int postNum = 0;
				if (scrollToPost > 0) {
					for (int i=0; i<adapter.getCount(); i++) {
						if (adapter.getItemViewType(i) == ThreadAdapter.TYPE_POST) {
							p = (Post) adapter.getItem(i);
							if (p.postID == scrollToPost) {
								if (postNum > 0)
									list.setSelection(i);
								break;
							}
							postNum++;
						}
					}
				}
				// The post target has been used, so later page changes load by thread ID alone.
				postID = -1;
			} else {
				// When success is false, the server's message is shown and the list stays empty.
				new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null).setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);

			new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null).setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
		// Dismisses the loading dialog on every path; the catch covers a dialog that is not
		// showing.
		try {
			this.dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializable holder for one thread's ID, title, page figures and row objects. All of its
	 * fields are public and can be read and set directly.
	 */
	static public class ThreadCacheItem implements Serializable {
		private static final long serialVersionUID = 1212485711L;

		public int threadID;
		public int totalPosts;
		public int currentPage;
		public int numPages;
		public int perPage;
		public String threadTitle;

		public ArrayList<Object> data = new ArrayList<Object>();
	}

}
