/*
 * Shows a forum's subforums and threads, the new-posts lists, or search results in one list
 * screen, fetching each page as JSON from the site's forumrunner/request.php endpoint. doLoad
 * builds the request for the current page type, and processResponse turns the reply into row
 * objects. Those rows go both into the ForumAdapter and into cached lists, so tab switches and
 * back navigation can refill the adapter without a new request. Opening a subforum pushes the
 * current state as a ForumCacheItem onto dataCache, and the back key pops it through popForum. A
 * refresh restarts at page 1 but asks for all pages shown so far in one request. State survives
 * rotation through a retained ForumCacheItem plus the saved-state bundle.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumAdapter;
import net.dradebex.android.forumrunner.data.CurrentTab;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.ImageRow;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.StickyAnnouncementTab;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForumBrowserActivity extends Activity {
	/**
	 * The page type picks the request doLoad builds, which tab headers updatePage adds, and how
	 * the back key and load-more behave.
	 */
	public static final int PAGETYPE_FORUM = 0;
	public static final int PAGETYPE_NEWPOSTS = 1;
	public static final int PAGETYPE_SEARCHRESULTS = 2;
	/**
	 * Managed dialog ids for showDialog/removeDialog; onCreateDialog maps each id to the dialog it
	 * builds.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_LOGIN = 2;
	private static final int DIALOG_LOGIN_FORUM = 3;
	/**
	 * Set from the application context in every onCreate; it gives access to the database, the
	 * cookie store, settings and the forum URL.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private int pageType = PAGETYPE_FORUM;
	private int currentPage = 1;
	/**
	 * -1 stands for the top-level forum list: it is the intent default, and the back key and a
	 * login change set it back to -1. Only values above 0 are sent as the forumid parameter.
	 */
	private int forumID;
	private String forumName;
	private boolean canPost;
	/**
	 * When above 0, doLoad sends it as oforumid with a newest-first sort, and processObject marks
	 * every thread with isTravelstoriesOffers.
	 */
	private int otherForumID;
	private boolean canAttach;
	private MessageReceiver messageReceiver;
	/**
	 * Holds a StickyAnnouncementTab constant on forum pages or a CurrentTab constant on new-posts
	 * pages. The same field drives getDestinationArray, getSearchCriteria and popForum.
	 */
	private int whichTab;
	/**
	 * When true, the back key does not jump to the main forum list, and a login-state change keeps
	 * the current forum and back stack.
	 */
	private boolean forumOnTab;
	/**
	 * When true, doLoad sends index=1 instead of a forumid; opening a subforum clears it.
	 */
	private boolean isIndex;
	
	/**
	 * Each forum page keeps one list per tab: threads, sticky threads and announcements. The
	 * adapter shows only one of them, and the tab callback in updatePage refills the adapter from
	 * the chosen list.
	 */
	private ArrayList<Object> threadData;
	private ArrayList<Object> stickyThreadData;
	private ArrayList<Object> announcementData;
	
	/**
	 * One list per new-posts tab, so switching tabs can show earlier results without reloading.
	 * They are written to the saved-state bundle.
	 */
	private ArrayList<Object> lastDaysData;
	private ArrayList<Object> lastVisitData;
	private ArrayList<Object> participatedData;
	
	/**
	 * The criteria map is sent entry by entry as request parameters; searchID comes back in each
	 * response and is used to fetch further pages on the server's stored search.
	 */
	private Search searchCriteria;
	private Search lastDaysSearchCriteria;
	private Search lastVisitSearchCriteria;
	private Search participatedSearchCriteria;
	
	/**
	 * Last page reached in each new-posts tab. A tab switch copies it into currentPage, so a
	 * reload of that tab asks for the same number of pages.
	 */
	private int savedParticipatedPage;
	private int savedLastVisitPage;
	private int savedLastDaysPage;
	
	/**
	 * False means the tab's list has not been filled in this activity instance, so choosing that
	 * tab triggers doRefresh instead of copying the list.
	 */
	private boolean lastDaysLoaded;
	private boolean lastVisitLoaded;
	private boolean participatedLoaded;
	
	/**
	 * Page count to restore after a refresh. While it is above 0, doLoad multiplies perpage by it,
	 * and the success handler copies it back into currentPage and zeroes it.
	 */
	private int preRestoreCurrentPage;
	
	/**
	 * One entry of the back stack: the view state of a forum page, with its row lists. It is
	 * Serializable so that dataCache can be put into the saved-state bundle.
	 */
	public static class ForumCacheItem implements Serializable {
		private static final long serialVersionUID = 1285711L;
		
		public int forumID;
		public String forumName;
		public int currentPage;
		public boolean canPost;
		public boolean canAttach;
		public int whichTab;
		public ArrayList<Object> threadData;
		public ArrayList<Object> stickyThreadData;
		public ArrayList<Object> announcementData;
		public ArrayList<Object> lastDaysData;
		public ArrayList<Object> lastVisitData;
		public ArrayList<Object> participatedData;
		public boolean isIndex;
		
		public ForumCacheItem() {
			threadData = new ArrayList<Object>();
			stickyThreadData = new ArrayList<Object>();
			announcementData = new ArrayList<Object>();
			lastDaysData = new ArrayList<Object>();
			lastVisitData = new ArrayList<Object>();
			participatedData = new ArrayList<Object>();
		}
	}
	/**
	 * Back stack of parent forum pages; the last element is the page that back returns to.
	 */
	private ArrayList<ForumCacheItem> dataCache;
	/**
	 * exitOnBack closes the activity on any back press; exitOnBackIfTop closes it only once the
	 * back stack is empty.
	 */
	private boolean exitOnBack;
	private boolean exitOnBackIfTop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, so that the inflated
		// views use it.
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		// Analytics runs only when the site has an ID configured; otherwise gan stays null and
		// processResponse skips tracking.
		if (DataManager.getInstance(mainApp).getGoogleAnalyticsID() != null) {
			gan = GoogleAnalyticsTracker.getInstance();
			gan.startNewSession(DataManager.getInstance(mainApp).getGoogleAnalyticsID(), this);
		}
		
		// Non-null only after a configuration change, when onRetainNonConfigurationInstance handed
		// over the current page from cacheForum(true).
		ForumCacheItem item = (ForumCacheItem) getLastNonConfigurationInstance();
		boolean restored = false;
		setContentView(R.layout.forumlist);
		// Every saved field is restored before the retained item is looked at, so both restore
		// paths start from the same state.
		if (savedInstanceState != null) {
			dataCache = (ArrayList<ForumCacheItem>) savedInstanceState.getSerializable("dataCache");
			lastDaysData = (ArrayList<Object>) savedInstanceState.getSerializable("lastDaysData");
			lastVisitData = (ArrayList<Object>) savedInstanceState.getSerializable("lastVisitData");
			participatedData = (ArrayList<Object>) savedInstanceState.getSerializable("participatedData");
			pageType = savedInstanceState.getInt("pageType");
			canPost = savedInstanceState.getBoolean("canPost");
			forumID = savedInstanceState.getInt("forumID");
			forumName = savedInstanceState.getString("forumName");
			otherForumID = savedInstanceState.getInt("otherForumID");
			canAttach = savedInstanceState.getBoolean("canAttach");
			whichTab = savedInstanceState.getInt("whichTab");
			forumOnTab = savedInstanceState.getBoolean("forumOnTab");
			searchCriteria = (Search) savedInstanceState.getSerializable("searchCriteria");
			exitOnBack = savedInstanceState.getBoolean("exitOnBack", false);
			exitOnBackIfTop = savedInstanceState.getBoolean("exitOnBackIfTop", false);
			currentPage = savedInstanceState.getInt("currentPage");
			isIndex = savedInstanceState.getBoolean("isIndex");
			savedLastDaysPage = savedInstanceState.getInt("savedLastDaysPage");
			savedLastVisitPage = savedInstanceState.getInt("savedLastVisitPage");
			savedParticipatedPage = savedInstanceState.getInt("savedParticipatedPage");
			lastDaysSearchCriteria = (Search) savedInstanceState.getSerializable("lastDaysSearchCriteria");
			lastVisitSearchCriteria = (Search) savedInstanceState.getSerializable("lastVisitSearchCriteria");
			participatedSearchCriteria = (Search) savedInstanceState.getSerializable("participatedSearchCriteria");
			if (item == null) {
				// Nothing was retained (the process was gone): load the forum again, as many pages as were shown
				doRefresh();
				return;
			}
			// The retained current page is pushed onto the restored back stack, so that
			// updatePage(true) pops it through popForum and shows it with no network request.
			dataCache.add(item);
			restored = true;
		} else {
			// First start: everything comes from intent extras, with forumID -1 (top-level list)
			// and page 1 as defaults.
			pageType = getIntent().getIntExtra("pageType", PAGETYPE_FORUM);
			forumID = getIntent().getIntExtra("forumID", -1);
			forumName = getIntent().getStringExtra("forumName");
			canPost = getIntent().getBooleanExtra("canPost", false);
			otherForumID = getIntent().getIntExtra("otherForumID", 0);
			exitOnBack = getIntent().getBooleanExtra("exitOnBack", false);
			exitOnBackIfTop = getIntent().getBooleanExtra("exitOnBackIfTop", false);
			forumOnTab = getIntent().getBooleanExtra("forumOnTab", false);
			isIndex = getIntent().getBooleanExtra("index", false);
			currentPage = 1;
			
			// Without criteria in the intent an empty Search is used, so search-result requests
			// send no criteria entries.
			if (getIntent().hasExtra("searchCriteria")) {
				searchCriteria = (Search) getIntent().getSerializableExtra("searchCriteria");
			} else {
				searchCriteria = new Search();
			}
			
			lastDaysData = new ArrayList<Object>();
			lastVisitData = new ArrayList<Object>();
			participatedData = new ArrayList<Object>();
			
			lastDaysSearchCriteria = new Search();
			lastVisitSearchCriteria = new Search();
			participatedSearchCriteria = new Search();
			savedLastDaysPage = savedLastVisitPage = savedParticipatedPage = 1;
			
			dataCache = new ArrayList<ForumCacheItem>();
			
			// A new-posts page opens on the last-days tab; the other page types keep whichTab at
			// 0.
			if (pageType == PAGETYPE_NEWPOSTS) {
				whichTab = CurrentTab.TAB_LASTDAYS;
			}
		}
		
		// forceUpdate is true here, so a normal start also loads or restores the page, not only a
		// search intent.
		handleIntent(getIntent(), true, restored);
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		setIntent(intent);
		handleIntent(intent, false, false);
	}
	
	/**
	 * A search intent turns this screen into search results for the query. Other intents cause a
	 * rebuild only when forceUpdate is set.
	 */
	private void handleIntent(Intent intent, boolean forceUpdate, boolean restored) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The bundle comes from onSearchRequested. From the top-level list it carries -1, so
			// the forumid criterion is left out and the whole site is searched.
			forumID = intent.getBundleExtra(SearchManager.APP_DATA).getInt("forumID");
			searchCriteria = new Search();
			searchCriteria.criteria.put("query", intent.getStringExtra(SearchManager.QUERY));
			if (forumID > 0) searchCriteria.criteria.put("forumid", String.valueOf(forumID));
			// A branding option can make searches match titles only by default.
			if (Branding.options.get("FR_SEARCH_TITLEONLY_DEFAULT") != null) searchCriteria.criteria.put("titleonly", "1");
			searchCriteria.criteria.put("cmd", "search");
			pageType = PAGETYPE_SEARCHRESULTS;
			forumName = getResources().getString(R.string.searchresults);
			currentPage = 1;
			
			updatePage(restored);
		} else if (forceUpdate) {
			updatePage(restored);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Passes the current forum to the search UI, which hands it back in APP_DATA when the
		// search intent arrives.
		Bundle b = new Bundle();
		b.putInt("forumID", forumID);
		
		startSearch(null, false, b, false);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		// The receiver is registered here and unregistered in onPause, so broadcasts reach this
		// screen only while it is in the foreground. One receiver instance handles both actions.
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_EXIT_FORUM));
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(messageReceiver);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle s) {
		// Only the back stack and the new-posts lists go into the bundle. The current forum's
		// thread lists come back through the retained instance or by reloading in onCreate.
		s.putInt("currentPage", currentPage);
		s.putInt("pageType", pageType);
		s.putInt("forumID", forumID);
		s.putInt("otherForumID", otherForumID);
		s.putString("forumName", forumName);
		s.putBoolean("canPost", canPost);
		s.putBoolean("canAttach", canAttach);
		s.putInt("whichTab", whichTab);
		s.putBoolean("forumOnTab", forumOnTab);
		// Writing these lists into the bundle serializes each element, so every row type they hold
		// must be Serializable.
		s.putSerializable("dataCache", dataCache);
		s.putSerializable("searchCriteria", searchCriteria);
		s.putBoolean("exitOnBack", exitOnBack);
		s.putBoolean("exitOnBackIfTop", exitOnBackIfTop);
		s.putBoolean("isIndex", isIndex);
		s.putInt("savedLastDaysPage", savedLastDaysPage);
		s.putInt("savedLastVisitPage", savedLastVisitPage);
		s.putInt("savedParticipatedPage", savedParticipatedPage);
		s.putSerializable("lastDaysSearchCriteria", lastDaysSearchCriteria);
		s.putSerializable("lastVisitSearchCriteria", lastVisitSearchCriteria);
		s.putSerializable("participatedSearchCriteria", participatedSearchCriteria);
		s.putSerializable("lastVisitData", lastVisitData);
		s.putSerializable("lastDaysData", lastDaysData);
		s.putSerializable("participatedData", participatedData);
		super.onSaveInstanceState(s);
	}
	
	@Override
	public ForumCacheItem onRetainNonConfigurationInstance() {
		// Returns the current page without pushing it onto dataCache; onCreate pushes it after
		// restoring the bundle.
		return cacheForum(true);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
            // Cancelling the loading dialog flags the running request as cancelled and appends an
            // "aborted" row, so the list does not stay blank.
            case DIALOG_LOADING:
            	dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.loading));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (request != null) request.cancelRequest = true;
						TextButton tb = new TextButton();
						tb.line1 = getString(R.string.aborted);
						adapter.addTextButton(tb);
					}
				});
                break;
            case DIALOG_LOGIN:
                dialog = new LoginDialog(this, false, null, false);
                break;
            case DIALOG_LOGIN_FORUM:
            	// Used when the server reports that a forum needs a password. The entered password
            	// is stored, and doLoad sends it once with the next request before clearing it.
            	dialog = new LoginDialog(this, true, new LoginDialog.OnLoginListener() {
					@Override
					public void onLogin(String password) {
						forumPassword = password;
						doRefresh();
					}
				}, false);
            	break;
            default:
                dialog = null;
        }
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is handled in priority order: exit if told to, pop the back stack, exit at the top
	    // if told to, go to the first tab, return to the main forum list, or go to the first tab
	    // for forum pages. Only if none applies does the system default run.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (exitOnBack) {
	    		finish();
	    		return true;
	    	} else if (this.dataCache.size() > 0) {
		    	adapter.removeAll();
				this.popForum();
				return true;
			} else if (exitOnBackIfTop) {
	    		finish();
	    		return true;
	    	} else if (pageType == PAGETYPE_NEWPOSTS && ScrollableTabActivity.CURRENT_TAB_IDX != 0) {
	    		Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
	    		i.putExtra("tab", 0);
	    		sendBroadcast(i);
	    		return true;
	    	} else if (forumID > -1 && ! forumOnTab) {
	    		forumID = -1;
				forumName = getString(R.string.mainforum);
				doRefresh();
				return true;
	    	} else if (ScrollableTabActivity.CURRENT_TAB_IDX != 0 && pageType == PAGETYPE_FORUM) {
	    		Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
	    		i.putExtra("tab", 0);
	    		sendBroadcast(i);
	    		return true;
	    	}
	    }	
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.forumsbrowser, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem tmpMenu;
    	// Logout shows only when logged in, and new thread shows only when the last response
    	// allowed posting.
    	menu.findItem(R.id.logout).setVisible(DataManager.getInstance(mainApp).getLoggedIn());
    	
    	if (Branding.IS_BRANDED) {
    		tmpMenu = menu.findItem(R.id.home);
    		tmpMenu.setVisible(false);
    	}
    	
    	tmpMenu = menu.findItem(R.id.favorite);
    	if (tmpMenu != null) {
    		// At the top level (-1) the favorite entry stands for the whole site, stored under
    		// parent 0 with the current site id. Inside a forum it stands for that subforum,
    		// stored under the site id. The title shows which toggle the next tap will perform.
    		if (Branding.IS_BRANDED && forumID == -1) {
    			tmpMenu.setVisible(false);
    		} else {
    			tmpMenu.setVisible(true);
    			if (forumID == -1) {
    				HashMap<Number, String> favoriteForums = mainApp.db.getFavoriteForums(0);
    				if (favoriteForums.containsKey(DataManager.getInstance(mainApp).getCurrentForumID())) {
    					tmpMenu.setTitle(getString(R.string.unfavorite));
    				} else {
    					tmpMenu.setTitle(getString(R.string.favorite));
    				}
    			} else {
    				HashMap<Number, String> favoriteForums = mainApp.db.getFavoriteForums(DataManager.getInstance(mainApp).getCurrentForumID());
        			if (favoriteForums.containsKey(forumID)) {
        				tmpMenu.setTitle(getString(R.string.unfavorite));
        			} else {
        				tmpMenu.setTitle(getString(R.string.favorite));
        			}
    			}
    		}
    	}
    	
    	tmpMenu = menu.findItem(R.id.markread);
    	if (tmpMenu != null) {
    		// The same mark-read command covers the whole site at the top level and one forum
    		// otherwise; doMarkRead sends forumid only when it is above 0.
    		if (forumID == -1) {
    			tmpMenu.setTitle(getString(R.string.markallread));
    		} else {
    			tmpMenu.setTitle(getString(R.string.markasread));
    		}
    	}
    	
    	tmpMenu = menu.findItem(R.id.newthread);
    	tmpMenu.setVisible(canPost);
    	
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is the new-thread editor started from the menu; a reported success reloads the
        // list so the new thread appears.
        if (requestCode == 2) { // New thread result
            if (data != null) {
            	boolean success = data.getBooleanExtra("success", false);
            	if (success) {
            		doRefresh();
            	}
            }
        } else if (requestCode == 1) {
        	if (resultCode == 1) {
        		finish();
        	}
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch (item.getItemId()) {
        case R.id.logout:
        	// removeDialog discards any cached dialog, so showDialog builds a fresh LoginDialog
        	// each time instead of reusing the old one.
        	removeDialog(DIALOG_LOGIN);
        	showDialog(DIALOG_LOGIN);
        	break;
        case R.id.refresh:
        	doRefresh();
        	break;
        case R.id.newthread:
        	Intent i = new Intent(this, EditorActivity.class);
			i.putExtra("forumID", forumID);
			// Prefixes are passed only after a response supplied them; see the prefixes field for
			// their encoding.
			if (prefixes != null) {
				i.putExtra("prefixes", prefixes);
				i.putExtra("prefixRequired", prefixRequired);
			}
			i.putExtra("canAttach", canAttach);
			i.putExtra("editorType", EditorActivity.EDITOR_NEW_THREAD);
			startActivityForResult(i, 2);
			break;
        case R.id.markread:
        	doMarkRead();
        	break;
        case R.id.favorite:
        	// Removing the whole site from favorites asks for confirmation first. Adding it, or
        	// toggling a subforum, happens at once with a toast.
        	if (forumID == -1) {
        		HashMap<Number, String> favoriteForums = mainApp.db.getFavoriteForums(0);
    			if (favoriteForums.containsKey(DataManager.getInstance(mainApp).getCurrentForumID())) {
    				new AlertDialog.Builder(this)
    	    		.setMessage(getString(R.string.deletefavoriteforum))
    	    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				mainApp.db.deleteFavoriteForum(0, DataManager.getInstance(mainApp).getCurrentForumID(), true);
    	    				Toast.makeText(mainApp, getString(R.string.unfavoriteforum), Toast.LENGTH_SHORT).show();
    	    			}
    	    		})
    	    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int which) {
    	    			}
    	    		})
    	    		.show();
    			} else {
    				mainApp.db.addFavoriteForum(0, DataManager.getInstance(mainApp).getCurrentForumID(), forumName);
            		Toast.makeText(mainApp, getString(R.string.favoriteforum), Toast.LENGTH_SHORT).show();
    			}
        	} else {
        		HashMap<Number, String> favoriteForums = mainApp.db.getFavoriteForums(DataManager.getInstance(mainApp).getCurrentForumID());
    			if (favoriteForums.containsKey(forumID)) {
    				mainApp.db.deleteFavoriteForum(DataManager.getInstance(mainApp).getCurrentForumID(), forumID, false);
    				Toast.makeText(mainApp, getString(R.string.unfavoritesubforum), Toast.LENGTH_SHORT).show();
    			} else {
            		mainApp.db.addFavoriteForum(DataManager.getInstance(mainApp).getCurrentForumID(), forumID, forumName);
            		Toast.makeText(mainApp, getString(R.string.favoritesubforum), Toast.LENGTH_SHORT).show();
            	}
        	}
        	break;
        case R.id.search:
        	onSearchRequested();
        	break;
        case R.id.settings:
        	startActivity(new Intent(this, ForumRunnerSettingsActivity.class));
        	break;
        case R.id.home:
        	finish();
        	Intent i2 = new Intent(Branding.INTENT_MAINMENU);
	        startActivity(i2);
	        break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
    
    /**
     * Asks for confirmation, then posts mark_read. On success it shows a toast and reloads so the
     * read markers update. Only DID_SUCCEED is acted on; the loading dialog is dismissed for any
     * message.
     */
    private void doMarkRead() {
    	new AlertDialog.Builder(this)
    		.setMessage(getString((forumID == -1) ? R.string.markallreadconfirm : R.string.markasreadconfirm))
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				showDialog(DIALOG_LOADING);
    				Handler handler = new Handler() {
    					@Override
    					public void handleMessage(Message message) {
    						try {
	    						dismissDialog(DIALOG_LOADING);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    						switch(message.what) {
    							case HttpConnection.DID_SUCCEED:
    								Toast.makeText(mainApp, getString((forumID == -1) ? R.string.allread : R.string.asread), Toast.LENGTH_SHORT).show();
    								doRefresh();
    								break;
    						}
    					}
    				};
    				request = new HttpConnection(handler, mainApp.cookieStore);
    				request.addParam("cmd", "mark_read");
    				// At the top level (-1) no forumid is sent, so the server marks the whole site
    				// read.
    				if (forumID > 0) {
    					request.addParam("forumid", Integer.toString(forumID));
    				}
    				request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    			}
    		})
    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		})
    		.show();
    }
    
    /**
     * On a new-posts page the current tab's list is emptied first, because updatePage would
     * otherwise add its tab header and rows on top of the old ones. The current page count is kept
     * in preRestoreCurrentPage so that doLoad reloads that many pages at once.
     */
    private void doRefresh() {
    	if (pageType == PAGETYPE_NEWPOSTS) {
    		getDestinationArray().clear();
    	}
    	preRestoreCurrentPage = currentPage;
    	currentPage = 1;
    	updatePage(false);
    }
        
    /**
     * Rebuilds the screen with a new adapter and fresh thread lists. With restored set, it pops
     * the pushed page from the back stack and shows it without any request. Otherwise it sets up
     * the title and login row, adds the new-posts tab header if needed, and starts doLoad for the
     * current page.
     */
    private void updatePage(boolean restored) {
    	adapter = new ForumAdapter(ForumBrowserActivity.this, new ForumAdapter.OnThreadTabChanged() {
    		@Override
    		public void tabChanged(String id) {
    			if (id.equals("threads")) {
					whichTab = StickyAnnouncementTab.TAB_THREADS;
				} else if (id.equals("stickies")) {
					whichTab = StickyAnnouncementTab.TAB_STICKY_THREADS;
				} else if (id.equals("announcements")) {
					whichTab = StickyAnnouncementTab.TAB_ANNOUNCEMENTS;
				}
				
				adapter.removeAll();
				switch(whichTab) {
					case StickyAnnouncementTab.TAB_THREADS:
						for (Object o : threadData) {
							adapter.add(o);
						}
						break;
					case StickyAnnouncementTab.TAB_STICKY_THREADS:
						for (Object o : stickyThreadData) {
							adapter.add(o);
						}
						break;
					case StickyAnnouncementTab.TAB_ANNOUNCEMENTS:
						for (Object o : announcementData) {
							adapter.add(o);
						}
						break;
				}
    		}
		}, new ForumAdapter.OnCurrentTabChanged() {
			@Override
    		public void tabChanged(String id) {
				if (id.equals("lastdays")) {
					whichTab = CurrentTab.TAB_LASTDAYS;
				} else if (id.equals("lastvisit")) {
					whichTab = CurrentTab.TAB_LASTVISIT;
				} else if (id.equals("participated")) {
					whichTab = CurrentTab.TAB_PARTICIPATED;
				}
				
				adapter.removeAll();
				switch(whichTab) {
					case CurrentTab.TAB_LASTDAYS:
						currentPage = savedLastDaysPage;
						if (! lastDaysLoaded) {
							doRefresh();
						} else {
							for (Object o : lastDaysData) {
								adapter.add(o);
							}
						}
						break;
					case CurrentTab.TAB_LASTVISIT:
						currentPage = savedLastVisitPage;
						if (! lastVisitLoaded) {
							doRefresh();
						} else {
							for (Object o : lastVisitData) {
								adapter.add(o);
							}
						}
						break;
					case CurrentTab.TAB_PARTICIPATED:
						currentPage = savedParticipatedPage;
						if (! participatedLoaded) {
							doRefresh();
						} else {
							for (Object o : participatedData) {
								adapter.add(o);
							}
						}
						break;
				}
    		}
		});
		// Fresh lists for the forum page about to load. The page that was just pushed by
		// cacheForum keeps its own lists, because it only holds references to the old ones.
		threadData = new ArrayList<Object>();
		stickyThreadData = new ArrayList<Object>();
		announcementData = new ArrayList<Object>();
		// When restoring, popForum sets the title and fills the adapter; the header colour is left
		// as it is.
		if (restored) {
			popForum();
		} else {
			if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
				((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
			}
			if(forumName != null && forumName.length() > 0){
				((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
				TextView title = (TextView)findViewById(R.id.title_left);
				title.setText(forumName);
			}else{
				((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.GONE);
			}
		}
		ListView list = (ListView)findViewById(R.id.list);
		((TextView)findViewById(R.id.novisiblethreads)).setText("");
		
		// Guests on forum pages get a row with login and register buttons; other page types and
		// logged-in users do not see it.
		if (! DataManager.getInstance(mainApp).getLoggedIn() && pageType == PAGETYPE_FORUM) {
			findViewById(R.id.loginrow).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_LOGIN);
		        	showDialog(DIALOG_LOGIN);
				}
			});
			((Button)findViewById(R.id.register_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainApp.handleRegisterClick(v.getContext());
                }
            });
		} else {
			findViewById(R.id.loginrow).setVisibility(View.GONE);
		}
		
		list.setAdapter(adapter);
		// Clearing the empty view and its text keeps "no visible threads" from showing while the
		// first request is still running; processResponse sets both again.
		list.setEmptyView(null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				ForumBrowserActivity activity = (ForumBrowserActivity) listView.getContext();
				
				// Header views take list positions but are not adapter items, so the position is
				// shifted before it is looked up in the adapter.
				position -= listView.getHeaderViewsCount();
				Object item = listView.getAdapter().getItem(position);
				
				// A forum with a link opens in the browser. Any other forum is opened in place:
				// the current page is pushed onto the back stack and the new forum loads from page
				// 1.
				if (item instanceof Forum) {
					Forum forum = (Forum) listView.getAdapter().getItem(position);
					if (forum.forumURL != null) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(forum.forumURL));
						activity.startActivity(i);
					} else {
						activity.cacheForum(false);
						
						forumID = forum.forumID;
						forumName = forum.forumName;
						isIndex = false;
						currentPage = 1;
						updatePage(false);
					}
				} else if (item instanceof Thread) {
					Thread thread = (Thread) listView.getAdapter().getItem(position);
					
					Intent i = new Intent(activity, ThreadViewActivity.class);
	
					// A search run with showposts=1 lists posts, so the post id is passed as well,
					// so the thread view can open at that post.
					if (pageType == ForumBrowserActivity.PAGETYPE_SEARCHRESULTS) {
						if (searchCriteria.criteria.containsKey("showposts") && searchCriteria.criteria.get("showposts").equals("1")) {
							i.putExtra("threadID", thread.threadID);
							i.putExtra("postID", thread.postID);
						}
					}
					
					// Announcements are opened by forum and announcement id instead of a thread
					// id.
					if (thread.isAnnouncement) {
						i.putExtra("threadType", ThreadViewActivity.THREAD_ANNOUNCEMENT);
						i.putExtra("forumID", forumID);
						i.putExtra("announcementID", thread.threadID);
					} else {
						i.putExtra("threadID", thread.threadID);
					}
					
					// The title shown in the thread view carries the prefix when there is one. For
					// example, prefix "Help" and title "Crash" give "Help: Crash".
					String title = "";
					if (thread.threadPrefix != null && thread.threadPrefix.length() > 0) {
						title += thread.threadPrefix + ": ";
					}
					title += thread.threadTitle;
					i.putExtra("threadTitle", title);
	                activity.startActivityForResult(i, 1);
				} else if (item instanceof ImageRow) {
					ImageRow imageRow = (ImageRow) listView.getAdapter().getItem(position);
					if (imageRow.imageURL != null) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(imageRow.imageURL));
						activity.startActivity(i);
					}
				}
			}
		});
		
		if (! restored) {
			if (pageType == PAGETYPE_NEWPOSTS) {
				boolean lastVisit = true, participated = true;
				// The last-visit tab is offered only to logged-in users on non-phpBB sites, and
				// the participated tab only to logged-in users.
				if (mainApp.isPHPBB() || ! DataManager.getInstance(mainApp).getLoggedIn()) {
					lastVisit = false;
				}
				if (! DataManager.getInstance(mainApp).getLoggedIn()) {
					participated = false;
				}
				
				// With at least one extra tab available, the tab header row is added to the
				// adapter and as the first element of the current tab's list, and that tab is
				// marked loaded.
				if (lastVisit || participated) {
			    	CurrentTab tab = new CurrentTab();
			    	tab.lastVisit = lastVisit;
			    	tab.participated = participated;
			    	tab.whichTab = whichTab;
			    	adapter.add(tab);
			    	switch(whichTab) {
			    		case CurrentTab.TAB_LASTDAYS:
			    			lastDaysData.add(tab);
			    			lastDaysLoaded = true;
			    			break;
			    		case CurrentTab.TAB_LASTVISIT:
			    			lastVisitData.add(tab);
			    			lastVisitLoaded = true;
			    			break;
			    		case CurrentTab.TAB_PARTICIPATED:
			    			participatedData.add(tab);
			    			participatedLoaded = true;
			    			break;
			    	}
				}
			}
			// more is false, so doLoad builds a full request instead of continuing a stored
			// search.
			doLoad(false);
		}
    }
    
    /**
     * Captures the visible page into a new ForumCacheItem. The lists are stored by reference, not
     * copied. With returnItem false the item is pushed onto dataCache and null is returned; with
     * true it is returned without being pushed.
     */
    public ForumCacheItem cacheForum(boolean returnItem) {
    	ForumCacheItem newItem = new ForumCacheItem();
    	newItem.forumID = forumID;
    	newItem.forumName = forumName;
    	newItem.currentPage = currentPage;
    	newItem.canPost = canPost;
    	newItem.canAttach = canAttach;
    	newItem.whichTab = whichTab;
    	
    	newItem.threadData = threadData;
    	newItem.isIndex = isIndex;
    	newItem.stickyThreadData = stickyThreadData;
    	newItem.announcementData = announcementData;
    	
    	newItem.lastDaysData = lastDaysData;
    	newItem.lastVisitData = lastVisitData;
    	newItem.participatedData = participatedData;
    	
    	if (! returnItem) dataCache.add(newItem);
    	else return newItem;
    	return null;
    }
    
    /**
     * Restores the most recent pushed page and adds its rows for the restored tab to the adapter.
     * The adapter must be empty or new beforehand, because rows are only added. An empty stack
     * leaves everything unchanged.
     */
    public void popForum() {
    	if (dataCache.size() > 0) {
	    	ForumCacheItem cacheItem = dataCache.remove(dataCache.size()-1);
	    	forumID = cacheItem.forumID;
	    	forumName = cacheItem.forumName;
	    	currentPage = cacheItem.currentPage;
	    	canPost = cacheItem.canPost;
	    	canAttach = cacheItem.canAttach;
	    	whichTab = cacheItem.whichTab;
	    	
	    	threadData = cacheItem.threadData;
	    	stickyThreadData = cacheItem.stickyThreadData;
	    	announcementData = cacheItem.announcementData;
	    	
	    	lastDaysData = cacheItem.lastDaysData;
	    	lastVisitData = cacheItem.lastVisitData;
	    	participatedData = cacheItem.participatedData;
	    	
	    	isIndex = cacheItem.isIndex;
	    	
	    	if(forumName != null && forumName.length() > 0){
				((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
				TextView title = (TextView)findViewById(R.id.title_left);
				title.setText(forumName);
			}else{
				((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.GONE);
			}
	    	// Tab constants from StickyAnnouncementTab and CurrentTab share one switch, so the tab
	    	// that was showing decides which list is redisplayed.
	    	switch(whichTab) {
				case StickyAnnouncementTab.TAB_THREADS:
					for (Object item : cacheItem.threadData) {
						adapter.add(item);
					}
					break;
				case StickyAnnouncementTab.TAB_STICKY_THREADS:
					for (Object item : cacheItem.stickyThreadData) {
						adapter.add(item);
					}
					break;
				case StickyAnnouncementTab.TAB_ANNOUNCEMENTS:
					for (Object item : cacheItem.announcementData) {
						adapter.add(item);
					}
					break;
				case CurrentTab.TAB_LASTDAYS:
					for (Object item : cacheItem.lastDaysData) {
						adapter.add(item);
					}
					break;
				case CurrentTab.TAB_LASTVISIT:
					for (Object item : cacheItem.lastVisitData) {
						adapter.add(item);
					}
					break;
				case CurrentTab.TAB_PARTICIPATED:
					for (Object item : cacheItem.participatedData) {
						adapter.add(item);
					}
					break;
			}
    	}
    }
    
    /**
     * Shows the loading dialog and posts one request whose parameters depend on the page type.
     * With more set, vBulletin-style sites continue the stored search by its searchid, while phpBB
     * and IPB repeat the full query with a higher page number. The reply goes to processResponse
     * on the main thread.
     */
    private void doLoad(boolean more) {
    	showDialog(DIALOG_LOADING);
    	Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch(message.what) {
					case HttpConnection.DID_SUCCEED:
						processResponse((String) message.obj);
						// After processResponse has used it, the refreshed page count is restored,
						// so the next load-more continues after the pages just reloaded.
						if (preRestoreCurrentPage > 0) {
							currentPage = preRestoreCurrentPage;
							preRestoreCurrentPage = 0;
						}
						break;
				}
			}
		};
		
		request = new HttpConnection(handler, mainApp.cookieStore);
		switch(pageType) {
			case PAGETYPE_FORUM:
				request.addParam("cmd", "get_forum");
				// The index flag takes priority over forumid; with neither, the top-level forum
				// list is requested.
				if (isIndex)
					request.addParam("index", "1");
				else if (forumID > 0)
					request.addParam("forumid", Integer.toString(forumID));
				// A forum password is sent only once and then forgotten, so a wrong password leads
				// back to the password dialog.
				if (forumPassword != null) {
					request.addParam("password", forumPassword);
					forumPassword = null;
				}
				if (otherForumID > 0) {
					request.addParam("oforumid", Integer.toString(otherForumID));
					request.addParam("sortfield", "dateline");
					request.addParam("sortorder", "desc");
				}
				break;
			case PAGETYPE_NEWPOSTS:
				// Continuing a stored search needs the searchid saved from the current tab's
				// previous response.
				if (more && ! mainApp.isPHPBB() && ! mainApp.isIPB()) {
					request.addParam("cmd", "search_searchid");
					request.addParam("searchid", String.valueOf(getSearchCriteria().searchID));
					break;
				}
				
				switch(whichTab) {
					case CurrentTab.TAB_LASTDAYS: // Last Days
						// phpBB has no daily-new command, so the last-days tab is sent as a search
						// over a number of days. That day count comes from settings, with "3" as
						// the default.
						if (mainApp.isPHPBB()) {
							request.addParam("cmd", "search");
							request.addParam("search_id", "current");
							request.addParam("days", ForumRunnerApplication.settings.getString("daysForCurrent", "3"));
						} else {
							request.addParam("cmd", "search_getnew");
							request.addParam("do", "getdaily");
							request.addParam("days", ForumRunnerApplication.settings.getString("daysForCurrent", "3"));
						}
						break;
					case CurrentTab.TAB_LASTVISIT: // Last Visit
						request.addParam("cmd", "search_getnew");
						request.addParam("do", "getnew");
						if (Branding.options.get("FR_TEAMBHP_LATEST_TOPICS") != null) {
							request.addParam("tim", "thread");
						}
						break;
					// The participated tab searches posts by the logged-in username, newest first.
					// Sites that are not vBulletin are also limited to 90 days.
					case CurrentTab.TAB_PARTICIPATED: // Participated
						request.addParam("cmd", "search");
						request.addParam("searchuser", DataManager.getInstance(mainApp).getUsername());
						request.addParam("exactname", "1");
						request.addParam("showposts", "0");
						request.addParam("starteronly", "0");
						request.addParam("sortby", (mainApp.isPHPBB()) ? "posttime" : "lastpost");
						request.addParam("sortorder", "descending");
						if (! mainApp.isVB()) request.addParam("searchdate", "90");
						request.addParam("titleonly", "0");
						break;
				}
				break;
			case PAGETYPE_SEARCHRESULTS:
				// Apart from the continuation case, every criteria entry (query, forumid,
				// titleonly, cmd, and any others) is sent unchanged as a parameter.
				if (! mainApp.isPHPBB() && ! mainApp.isIPB() && more) {
					request.addParam("cmd", "search_searchid");
					request.addParam("searchid", String.valueOf(searchCriteria.searchID));
					break;
				}
				
				Iterator<Map.Entry<String, String>> i = searchCriteria.criteria.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> pairs = i.next();
					request.addParam(pairs.getKey(), pairs.getValue());
				}
				break;
		}
		// perpage grows during a refresh so every page shown so far comes back at once. With 10
		// items per page and preRestoreCurrentPage 3, the request is page 1 with perpage 30; after
		// that, load-more asks for page 4 with perpage 10.
		request.addParam("page", Integer.toString(currentPage));
		int toFetch = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		if (preRestoreCurrentPage > 0) toFetch = toFetch * preRestoreCurrentPage;
		request.addParam("perpage", Integer.toString(toFetch));
		request.addParam("previewtype", ForumRunnerApplication.settings.getString("previewType", "2"));
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }
    
    /**
     * On a new-posts page, new rows go to the current tab's list; in every other case, including
     * an unmatched tab, they go to threadData.
     */
    public ArrayList<Object> getDestinationArray() {
    	if (pageType == PAGETYPE_NEWPOSTS) {
    		switch(whichTab) {
    			case CurrentTab.TAB_LASTDAYS:
    				return lastDaysData;
    			case CurrentTab.TAB_LASTVISIT:
    				return lastVisitData;
    			case CurrentTab.TAB_PARTICIPATED:
    				return participatedData;
    		}
    	}
    	return threadData;
    }
    
    /**
     * The new-posts tabs each keep their own Search, so each tab continues its own stored search
     * id. Other page types use searchCriteria.
     */
    public Search getSearchCriteria() {
    	if (pageType == PAGETYPE_NEWPOSTS) {
    		switch(whichTab) {
    			case CurrentTab.TAB_LASTDAYS:
    				return lastDaysSearchCriteria;
    			case CurrentTab.TAB_LASTVISIT:
    				return lastVisitSearchCriteria;
    			case CurrentTab.TAB_PARTICIPATED:
    				return participatedSearchCriteria;
    		}
    	}
    	return searchCriteria;
    }
    
    /**
     * Set from the response's prefixes. It is a flat string in which ids and captions alternate,
     * separated by "|||||". When no prefix is required, a "__NOPREFIX__" entry comes first. For
     * example, prefixes p1 "Question" and p2 "Bug" give "__NOPREFIX__|||||<no prefix
     * text>|||||p1|||||Question|||||p2|||||Bug".
     */
    private String prefixes;
    private boolean prefixRequired;

    /**
     * Held only between the forum-password dialog and the next doLoad.
     */
    private String forumPassword = null;
    
    /**
     * List position to scroll to after the next threads response; 0 means no scrolling, and the
     * value is reset once used.
     */
    int gotoRow = 0;
    
    ForumAdapter adapter = null;
    /**
     * The request in flight, kept so that cancelling the loading dialog can flag it.
     */
    private HttpConnection request = null;
    GoogleAnalyticsTracker gan = null;
    
    /**
     * Parses a JSON reply and appends its rows to both the adapter and the current lists. It
     * updates notice counts, can-post flags, saved page numbers, prefixes and the search id. A
     * failure reply shows the password dialog or the server's message. A parse failure is reported
     * silently and shown as an error. In every case the empty-list text is enabled and the loading
     * dialog is dismissed at the end.
     */
    public void processResponse(String response) {
    	try {
			JSONObject json = new JSONObject(response);
			// Notice counts are stored only for logged-in users, with 0 when the reply omits them.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}
			if (gan != null) {
				if (forumID > 0) {
					gan.trackPageView("/forum/" + Integer.toString(forumID));
				} else {
					gan.trackPageView("/forum");
				}
				gan.dispatch();
			}
			
			boolean errors = false;
            // The saved page is the larger of the two so that, during a refresh (currentPage 1,
            // preRestoreCurrentPage 3), the tab still records page 3.
            if (json.getBoolean("success")) {
            	if (pageType == PAGETYPE_NEWPOSTS) {
	            	switch(whichTab) {
	            		case CurrentTab.TAB_LASTDAYS: // Last Days
	            			savedLastDaysPage = Math.max(currentPage, preRestoreCurrentPage);
	            			break;
	            		case CurrentTab.TAB_LASTVISIT: // Last Visit
	            			savedLastVisitPage = Math.max(currentPage, preRestoreCurrentPage);
	            			break;
	            		case CurrentTab.TAB_PARTICIPATED: // Participated
	            			savedParticipatedPage = Math.max(currentPage, preRestoreCurrentPage);
	            			break;
	            	}
            	}
            	
            	// Missing canattach counts as allowed; canpost goes through possibleBoolean, so it
            	// may arrive as a boolean or in another form.
            	canPost = ForumRunnerApplication.possibleBoolean(json.getJSONObject("data").opt("canpost"));
            	canAttach = json.getJSONObject("data").optBoolean("canattach", true);
            	
                // Subforums are listed only on page 1, so load-more pages do not repeat them.
                if (currentPage == 1) {
                	if (json.getJSONObject("data").has("forums")) { // We only want to do this on the first page
                		JSONArray forums = json.getJSONObject("data").getJSONArray("forums");
                		
                		// Section titles are used only if at least one forum has one. A new title
                		// row is added each time the title changes from the previous forum's, so
                		// each run of forums under one title gets a single header.
                		boolean hasSectionTitle = false;
                		for (int i = 0; i < forums.length(); i++) {
                			if (forums.getJSONObject(i).has("section_title")) {
                				hasSectionTitle = true;
                				break;
                			}
                		}
                		
                		String previousTitle = "";
                		for (int i = 0; i < forums.length(); i++) {
                			// Title and forum rows go into all three tab lists, so switching to
                			// stickies or announcements still shows the subforums above them.
                			if (hasSectionTitle && forums.getJSONObject(i).has("section_title") && ! previousTitle.equals(forums.getJSONObject(i).optString("section_title", ""))) {
                				previousTitle = forums.getJSONObject(i).optString("section_title", "");
                				
                				SectionTitle st = new SectionTitle();
                				st.title = previousTitle;
	                        	adapter.add(st);
                				threadData.add(st);
	        	            	stickyThreadData.add(st);
	        	            	announcementData.add(st);
                			}
                			Forum newForum = new Forum();
                			newForum.forumID = forums.getJSONObject(i).getInt("id");
                			newForum.forumName = forums.getJSONObject(i).getString("name");
                			// A forum without a "new" key is shown as having new posts.
                			if (forums.getJSONObject(i).has("new")) {
                				newForum.forumNew = forums.getJSONObject(i).optBoolean("new", true);
                			} else {
                				newForum.forumNew = true;
                			}
                			newForum.forumPassword = forums.getJSONObject(i).optBoolean("password", false);
                			if (forums.getJSONObject(i).has("icon")) {
                				newForum.iconURL = String.format("%s/forumrunner/icons/%s", mainApp.getForumData().get("forumURL"), forums.getJSONObject(i).getString("icon"));
                			}
                			// A forum with a link opens in the browser when tapped instead of
                			// loading in this list.
                			newForum.forumURL = forums.getJSONObject(i).optString("link", null);
	                        adapter.addForum(newForum);
	                        threadData.add(newForum);
		                	stickyThreadData.add(newForum);
		                	announcementData.add(newForum);
                		}
                	}
                }
            	
                boolean hasSticky = false;
                boolean hasAnnouncement = false;
                
                if (json.getJSONObject("data").has("threads_sticky") && json.getJSONObject("data").getJSONArray("threads_sticky").length() > 0) {
                	hasSticky = true;
                }
                if (json.getJSONObject("data").has("announcements") && json.getJSONObject("data").getJSONArray("announcements").length() > 0) {
                	hasAnnouncement = true;
                }
                // A tab header is built for each of the three lists, each marking its own tab as
                // selected. Only the threads header goes to the adapter, because the threads tab
                // is the one being filled now.
                if (hasSticky || hasAnnouncement) {
                	StickyAnnouncementTab threadsTab = new StickyAnnouncementTab();
                	threadsTab.announcement = hasAnnouncement;
                	threadsTab.sticky = hasSticky;
                	threadsTab.whichTab = StickyAnnouncementTab.TAB_THREADS;
                	adapter.add(threadsTab);
            		threadData.add(threadsTab);
                	
                	StickyAnnouncementTab stickyTab = new StickyAnnouncementTab();
                	stickyTab.announcement = hasAnnouncement;
                	stickyTab.sticky = hasSticky;
                	stickyTab.whichTab = StickyAnnouncementTab.TAB_STICKY_THREADS;
                	stickyThreadData.add(stickyTab);
                	
                	StickyAnnouncementTab announcementTab = new StickyAnnouncementTab();
                	announcementTab.announcement = hasAnnouncement;
                	announcementTab.sticky = hasSticky;
                	announcementTab.whichTab = StickyAnnouncementTab.TAB_ANNOUNCEMENTS;
                	announcementData.add(announcementTab);
                }
                
                // Fetched after any header rows were added, so thread rows follow them in the same
                // list.
                ArrayList<Object> data = getDestinationArray();
                
                if (json.getJSONObject("data").has("threads")) {
                	String previousSection = null;
                	// The forum name of the last thread already listed is the starting section, so
                	// a page that continues the same forum gets no repeated header. For example,
                	// if the last listed thread is in "General", a new page's first "General"
                	// thread gets no header, and the next "News" thread does.
                	if (pageType == PAGETYPE_NEWPOSTS) {
	                	for (int i = 0; i < data.size(); i++) {
	                		Object o = data.get(i);
	                		if (o instanceof Thread) {
	                			previousSection = ((Thread)o).threadForumName;
	                		}
	                	}
                	}
                	
                	JSONArray threads = json.getJSONObject("data").getJSONArray("threads");
                	Thread newThread;
                	
                	// The "Threads" title row appears only on page 1 of a forum page;
                	// adapter.getThreadSectionTitle later finds it to add counts.
                	if (threads.length() > 0 && currentPage == 1 && pageType == PAGETYPE_FORUM) {
                		SectionTitle st = new SectionTitle();
	                	st.type = SectionTitle.TYPE_THREAD;
	                	adapter.add(st);
	                	data.add(st);
                	}
                	
                    for (int i = 0; i < threads.length(); i++) {
                    	// An entry carrying an error becomes a text row, and the errors flag then
                    	// suppresses the load-more button.
                    	if (threads.getJSONObject(i).has("error")) {
                    		TextButton tb = new TextButton();
                    		tb.line1 = threads.getJSONObject(i).getString("error");
							adapter.addTextButton(tb);
							data.add(tb);
                    		errors = true;
                    	} else {
		                    newThread = processObject(threads.getJSONObject(i));
		                    
		                    if (pageType == PAGETYPE_NEWPOSTS && ! newThread.threadForumName.equals(previousSection)) {
		                    	SectionTitle st = new SectionTitle();
		                    	st.title = newThread.threadForumName;
		                    	adapter.add(st);
		                    	data.add(st);
		                    	previousSection = newThread.threadForumName;
		                    }
		                    
		                    adapter.addThread(newThread);
		                    data.add(newThread);
                    	}
                    }
                    // The ad row and load-more button are appended after the threads, and
                    // onLoadMoreSelected strips trailing rows like these before the next page
                    // arrives.
                    if (threads.length() > 0) {
         	            if (mainApp.showAds(ForumRunnerApplication.FR_SHOWADS_THREADLIST)) {
         	            	WebAd webAd = new WebAd();
         	            	if (Branding.options.get("FR_JUMPTAP_PUBLISHER_ID") != null) {
         	            		webAd.isJumpTap = true;
         	            	} else if (DataManager.getInstance(mainApp).getAdMobPublisherID() != null) {
         	            		webAd.isAdMob = true;
         	            	}
         	            	webAd.location = "fb";
         	            	adapter.add(webAd);
         	            	data.add(webAd);
         	            }
         	            
                    	// The thread count comes from the adapter, so it covers all pages loaded
                    	// so far. For example, with 10 loaded of 25 the title reads like "Threads
                    	// (10 of 25)" and the button text like "Viewing 10 of 25 threads.". When
                    	// the count reaches the total, no button is added.
                    	int totalThreads = json.getJSONObject("data").getInt("total_threads");
                    	if (adapter.getCountType(ForumAdapter.TYPE_THREAD) < totalThreads && ! errors) {
                    		SectionTitle threadSectionTitle = adapter.getThreadSectionTitle();
                    		if (threadSectionTitle != null) threadSectionTitle.title = String.format("%s (%d %s %d)", getString(R.string.Threads), adapter.getCountType(ForumAdapter.TYPE_THREAD), getString(R.string.of), totalThreads);
                    		
	                    	TextButton tb = new TextButton();
							tb.line1 = String.format("%s %d %s %d %s.", getString(R.string.viewing), adapter.getCountType(ForumAdapter.TYPE_THREAD), getString(R.string.of), totalThreads, getString((totalThreads > 1) ? R.string.threads : R.string.thread));
							tb.buttonText = getString(R.string.loadmorethreads);
							adapter.addTextButton(tb);
							data.add(tb);
                    	}
                    }
                    // Applied after the new rows are in the adapter, so the position exists.
                    if (gotoRow > 0) {
                    	ListView list = (ListView) findViewById(R.id.list);
                    	list.setSelection(gotoRow);
                    	gotoRow = 0;
                    }
                }
                
                // Stickies and announcements go only into their own lists. They reach the adapter
                // when their tab is chosen or when popForum restores that tab.
                if (json.getJSONObject("data").has("threads_sticky")) {
                	JSONArray threads = json.getJSONObject("data").getJSONArray("threads_sticky");
                	Thread newThread;
                	
                	if (threads.length() > 0 && currentPage == 1 && pageType == PAGETYPE_FORUM) {
                		SectionTitle st = new SectionTitle();
	                	st.type = SectionTitle.TYPE_STICKY_THREAD;
	                	stickyThreadData.add(st);
                	}
                	
                    for (int i = 0; i < threads.length(); i++) {
	                    newThread = processObject(threads.getJSONObject(i));
	                    stickyThreadData.add(newThread);
                    }
                }
                
                if (json.getJSONObject("data").has("announcements")) {
                	JSONArray threads = json.getJSONObject("data").getJSONArray("announcements");
                	Thread newThread;
                	
                	if (threads.length() > 0 && currentPage == 1 && pageType == PAGETYPE_FORUM) {
                		SectionTitle st = new SectionTitle();
	                	st.type = SectionTitle.TYPE_ANNOUNCEMENT;
	                	announcementData.add(st);
                	}
                	
                    for (int i = 0; i < threads.length(); i++) {
	                    newThread = processObject(threads.getJSONObject(i));
	                    announcementData.add(newThread);
                    }
                }
                
                // A missing prefixrequired counts as false, so the "no prefix" choice is offered.
                // prefixes is replaced only when the reply has a non-empty list.
                prefixRequired = json.getJSONObject("data").optBoolean("prefixrequired");
                if (json.getJSONObject("data").has("prefixes")) {
                	JSONArray jsonPrefixes = json.getJSONObject("data").getJSONArray("prefixes");
                	if (jsonPrefixes.length() > 0) {
                    	prefixes = "";
                    	if (prefixRequired == false) {
                    		prefixes += "__NOPREFIX__"+"|||||"+getString(R.string.noprefix);
                    		if (jsonPrefixes.length() > 0) {
                    			prefixes += "|||||"; 
                    		}
                    	}
                    	for (int i = 0; i < jsonPrefixes.length(); i++) {
	                        prefixes += jsonPrefixes.getJSONObject(i).getString("prefixid")+"|||||"+jsonPrefixes.getJSONObject(i).getString("prefixcaption");
	                        if (i < (jsonPrefixes.length()-1)) prefixes += "|||||";
	                    }
                	}
                }
                // The search id is stored on the current tab's Search, so that the next load-more
                // on that tab can continue it.
                if (pageType == PAGETYPE_SEARCHRESULTS || pageType == PAGETYPE_NEWPOSTS) {
                	getSearchCriteria().searchID = json.getJSONObject("data").optInt("searchid");
                }
                
                // A branding image row is appended after everything else when both its link and
                // image options are set.
                if (Branding.options.get("FR_APPEND_IMAGE_FORUM_LINK_URL") != null && Branding.options.get("FR_APPEND_IMAGE_FORUM") != null) {
 	            	ImageRow imageRow = new ImageRow();
 	            	imageRow.imageURL = (String) Branding.options.get("FR_APPEND_IMAGE_FORUM_LINK_URL");
 	            	imageRow.imageResourceID = (Integer) Branding.options.get("FR_APPEND_IMAGE_FORUM");
 	            	adapter.add(imageRow);
 	            	data.add(imageRow);
 	            }
            } else {
            	// A forum needing a password closes the loading dialog and asks for the password;
            	// the dialog's listener stores it and refreshes.
            	if (json.has("code") && json.getInt("code") == ForumRunnerApplication.RV_NEED_FORUM_PASSWORD) {
            		try {
						dismissDialog(DIALOG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
             	    showDialog(DIALOG_LOGIN_FORUM);
            	} else {
            		new AlertDialog.Builder(this)
            		.setTitle(getString(R.string.error))
            		.setPositiveButton(R.string.ok, null)
            		.setMessage(json.getString("message"))
            		.show();
            	}
            }
        } catch (Exception e) {
        	// The request URL and raw response are attached to a silent crash report, and the user
        	// sees a generic parse error instead of the activity failing.
        	ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
        	ErrorReporter.getInstance().addCustomData("BADJSON", response);
        	ErrorReporter.getInstance().handleSilentException(e);
        	
        	new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.error))
        	.setPositiveButton(R.string.ok, null)
        	.setMessage(getString(R.string.parseerror))
        	.show();
            e.printStackTrace();
        }
        
        // The empty view is enabled only now, so "no visible threads" appears only when a reply
        // really produced no rows.
        ListView list = (ListView)findViewById(R.id.list);
        TextView tv = (TextView)findViewById(R.id.novisiblethreads);
        tv.setText(getResources().getString(R.string.novisiblethreads));
        list.setEmptyView(findViewById(R.id.novisiblethreads));
        // The dialog may already be dismissed (for example in the password branch), so a failure
        // here is ignored.
        try {
        	dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {}
    }
    
    /**
     * Maps one JSON thread entry to a Thread. Missing string fields become empty strings and
     * missing numbers become 0, except that the post count defaults to "0". If an exception
     * occurs, the partly filled Thread is still returned.
     */
    public Thread processObject(JSONObject jsonThread) {
    	Thread newThread = new Thread();
    	
    	try {
    		if (jsonThread.has("avatarurl")) {
    			newThread.threadAvatar = jsonThread.getString("avatarurl");
    		}
    		if (jsonThread.optBoolean("attach", false)) {
        		newThread.hasAttachments = true;
        	}
        	if (jsonThread.optBoolean("poll", false)) {
        		newThread.hasPoll = true;
        	}
        	// new_posts goes through possibleBoolean, so it may arrive as a boolean or in another
        	// form.
        	newThread.hasNewPosts = ForumRunnerApplication.possibleBoolean(jsonThread.opt("new_posts"));
        	// Only the integer 1 marks an announcement; any other value or a missing key leaves it
        	// a normal thread.
        	if (jsonThread.optInt("announcement", 0) == 1) {
        		newThread.isAnnouncement = true;
        	}
        	newThread.threadID = jsonThread.optInt("thread_id");
        	newThread.postID = jsonThread.optInt("post_id");
        	newThread.threadPoster = jsonThread.optString("post_username");
        	newThread.threadDate = jsonThread.optString("post_lastposttime");
        	newThread.threadTitle = jsonThread.optString("thread_title");
        	newThread.threadSummary = jsonThread.optString("thread_preview");
        	newThread.threadForumName = jsonThread.optString("forum_title");
        	newThread.threadPrefix = jsonThread.optString("prefix");
        	newThread.threadPosts = jsonThread.optString("total_posts", "0");
        	newThread.showDiggs = jsonThread.optBoolean("show_diggs", false);
        	newThread.diggCount = jsonThread.optInt("digg_count", 0);
        	newThread.isTravelstoriesGuide = jsonThread.optBoolean("ts_guide_thread", false);
        	if (otherForumID > 0) newThread.isTravelstoriesOffers = true;
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newThread;
    }
    
    /**
     * Prepares the list for the next page and then loads it with more set. phpBB and IPB new-posts
     * pages replace the shown page instead of appending: everything except the tab header row is
     * removed and the tab's saved page advances. phpBB and IPB search results are cleared entirely
     * and scrolled on arrival. Everywhere else the trailing rows after the threads are removed, so
     * the next threads follow directly.
     */
    public void onLoadMoreSelected() {
    	ArrayList<Object> data = getDestinationArray();
    	// If we're on PHPBB/IPB all we need to do is query again for the next page number
    	if (pageType == PAGETYPE_NEWPOSTS && (mainApp.isPHPBB() || mainApp.isIPB())) {
    		// Index 0 of the list and of the adapter is the CurrentTab header, so one row is kept.
    		while (data.size() > 1) {
				data.remove(data.size()-1);
			}
			while (adapter.getCount() > 1) {
				adapter.removeLast();
			}
			switch (whichTab) {
				case CurrentTab.TAB_LASTDAYS:
					savedLastDaysPage = ++savedLastDaysPage;
					break;
				case CurrentTab.TAB_LASTVISIT:
					savedLastVisitPage = ++savedLastVisitPage;
					break;
				case CurrentTab.TAB_PARTICIPATED:
					savedParticipatedPage = ++savedParticipatedPage;
					break;
			}
    	} else if (pageType == PAGETYPE_SEARCHRESULTS && (mainApp.isPHPBB() || mainApp.isIPB())) {
    		while (data.size() > 0) {
    			data.remove(data.size()-1);
			}
			while (adapter.getCount() > 0) {
				adapter.removeLast();
			}
    		// The list scrolls to itemsPerPage × the page number before the increment once the
    		// next reply is in. For example, with 10 per page on page 2 it scrolls to row 20.
    		gotoRow = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10")) * currentPage;
    	} else {
			// Removes the load-more row, plus one more when thread-list ads are enabled and one
			// more when both branding image options are set. That is one to three trailing rows in
			// all.
			data.remove(data.size()-1);
			adapter.removeLast();
			if ((DataManager.getInstance(mainApp).getAds() & ForumRunnerApplication.FR_SHOWADS_THREADLIST) == ForumRunnerApplication.FR_SHOWADS_THREADLIST) {
				data.remove(data.size()-1);
				adapter.removeLast();
			}
			if (Branding.options.get("FR_APPEND_IMAGE_FORUM_LINK_URL") != null && Branding.options.get("FR_APPEND_IMAGE_FORUM") != null) {
				data.remove(data.size()-1);
				adapter.removeLast();
			}
    	}
    	// currentPage advances in every branch; doLoad sends it as the page parameter.
    	currentPage++;
    	doLoad(true);
    }

    /**
     * Reacts to broadcasts while the screen is in the foreground: a login change reloads the page,
     * and an exit broadcast closes this screen.
     */
    public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ForumRunnerApplication.B_LOGIN_STATE_CHANGED)) {
				// Unless the forum sits on its own tab, a login change drops the back stack and
				// returns to the top-level list on page 1. In every case the page is rebuilt so it
				// reflects the new login state.
				if (! forumOnTab) {
					currentPage = 1;
					forumID = -1;
					canPost = false;
					dataCache = new ArrayList<ForumCacheItem>();
				}
				updatePage(false);
			} else if (intent.getAction().equals(ForumRunnerApplication.B_EXIT_FORUM)) {
				finish();
			}
		}
    }
}
