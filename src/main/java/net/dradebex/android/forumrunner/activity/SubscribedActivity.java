/*
 * Shows the user's subscriptions in two tabs: subscribed threads, fetched page by page from the
 * forum's request.php endpoint, and favorite forums, whose ids come from the local database and
 * whose details are then fetched. A SubscribedAdapter holds the visible rows. dataCache and
 * forumsCache mirror each tab's rows, so a tab switch or a state restore can refill the adapter
 * without a network call. updatePage builds the adapter and the list listeners, doLoad trims the
 * rows back to the tab header and posts a request, and processResponse turns the JSON reply into
 * rows added to both the adapter and the cache. Pager buttons, the page dialog and refresh all
 * lead back into doLoad or doRefresh.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.SubscribedAdapter;
import net.dradebex.android.forumrunner.data.Favorite;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.SubscribedForumsTab;
import net.dradebex.android.forumrunner.data.TextRow;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.dragdrop.DragListener;
import net.dradebex.android.forumrunner.utils.dragdrop.DragNDropListView;
import net.dradebex.android.forumrunner.utils.dragdrop.DropListener;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribedActivity extends Activity {
	/**
	 * Set in onCreate from the application context; every database, cookie store and forum URL
	 * access in this class goes through it.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Holds the most recent HttpConnection; each new request replaces it, and the loading dialog's
	 * cancel listener flags only this one.
	 */
	private HttpConnection request;
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;
	private static final int DIALOG_LOGIN = 3;
	
	/**
	 * Rebuilt on every updatePage call, so listeners that read this field always act on the newest
	 * adapter.
	 */
	private SubscribedAdapter adapter;
	/**
	 * One-based page of the threads tab; it starts at 1 on a fresh start and is changed by the
	 * pager and the page dialog.
	 */
	private int currentPage;
	/**
	 * Derived from totalSubs and the itemsPerPage setting in processResponse; it stays 0 until a
	 * threads reply arrives.
	 */
	private int numPages;
	private int totalSubs;
	/**
	 * Selects both the cache that rows go to and the kind of request doLoad sends.
	 */
	private int whichTab = SubscribedForumsTab.TAB_THREADS;
	/**
	 * Threads tab rows in display order: tab header, top pager, forum section titles with their
	 * threads, bottom pager or an empty-list text row.
	 */
	private ArrayList<Object> dataCache = new ArrayList<Object>();
	/**
	 * Becomes true only when updatePage puts the tab header into dataCache; while false,
	 * tabChanged fetches instead of replaying the cache.
	 */
	private boolean threadsTabLoaded = false;
	private ArrayList<Object> forumsCache = new ArrayList<Object>();
	private boolean forumsTabLoaded = false;
	/**
	 * Set when the user opens a thread that has new posts, so the list reloads once on return to
	 * this activity.
	 */
	private boolean refreshOnRestore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		setTheme(Theme.getTheme());
		boolean restoring = false;
		super.onCreate(savedInstanceState);

		mainApp = (ForumRunnerApplication)getApplicationContext();
		
		// On the restore path the rows come back from the bundle and are replayed into the adapter
		// instead of being fetched; the keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			dataCache = (ArrayList<Object>)savedInstanceState.getSerializable("dataCache");
			forumsCache = (ArrayList<Object>)savedInstanceState.getSerializable("forumsCache");
			currentPage = savedInstanceState.getInt("currentPage");
			numPages = savedInstanceState.getInt("numPages");
			totalSubs = savedInstanceState.getInt("totalSubs");
			whichTab = savedInstanceState.getInt("whichTab");
			threadsTabLoaded = savedInstanceState.getBoolean("threadsTabLoaded");
			forumsTabLoaded = savedInstanceState.getBoolean("forumsTabLoaded");
			restoring = true;
		} else {
			// Fresh start: page 1, while numPages and totalSubs keep their default 0 until the
			// first reply.
			currentPage = 1;
		}

		setContentView(R.layout.sublist);
		
		// The stored header colour is a string parsed by Color.parseColor, such as "#336699"; when
		// none is stored, the layout's own background stays.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);

		final TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(getString(R.string.Subscriptions));
		
		// With true the caches are replayed into the new adapter; with false the header is added
		// and a load starts.
		updatePage(restoring);
	}
	
	/**
	 * Writes every field that onCreate reads back, so the page, the tab and both row caches
	 * survive a configuration change.
	 */
	public void onSaveInstanceState(Bundle b) {
		b.putInt("currentPage", currentPage);
		b.putInt("numPages", numPages);
		b.putInt("totalSubs", totalSubs);
		b.putInt("whichTab", whichTab);
		b.putSerializable("dataCache", dataCache);
		b.putSerializable("forumsCache", forumsCache);
		b.putBoolean("threadsTabLoaded", threadsTabLoaded);
		b.putBoolean("forumsTabLoaded", forumsTabLoaded);

		super.onSaveInstanceState(b);
	}
	
	public void onResume() {
		// The flag is cleared before the refresh, so one return from a thread triggers one reload.
		if (refreshOnRestore) {
			refreshOnRestore = false;
			doRefresh();
		}
		super.onResume();
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
    	// Back on any tab other than the first broadcasts a switch to tab 0 and consumes the key;
    	// on the first tab, default handling applies.
    	if (keyCode == KeyEvent.KEYCODE_BACK && ScrollableTabActivity.CURRENT_TAB_IDX != 0) {
    		Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
    		i.putExtra("tab", 0);
    		sendBroadcast(i);
    		result=true;
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
  	                    
  	    return result;
    }
	
	/**
	 * Dialogs are created lazily by showDialog; the page and login dialogs are removed before each
	 * show, so they are rebuilt with the current values.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.loading));
			// Cancelling the loading dialog only marks the current request as cancelled.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						request.cancelRequest = true;
					}
				}
			});
			break;
		case DIALOG_PAGE:
			dialog = new PagerDialog(this, numPages, new PagerDialog.OnChangePageListener(){
				public void changePage(int newpage) {
					// Clamps the chosen page: with numPages 5, entering 9 loads page 5 and
					// entering 0 loads page 1.
					if (newpage < 1) { newpage = 1; }
					if (newpage > numPages) { newpage = numPages; }
					currentPage = newpage;
					doLoad();
				}
			});
			break;
		case DIALOG_LOGIN:
			dialog = new LoginDialog(this);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The logout item appears only while DataManager reports a logged-in user.
		menu.findItem(R.id.logout).setVisible(DataManager.getInstance(mainApp).getLoggedIn());
		return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The context menu depends on the active tab; any other tab value inflates nothing.
    	switch (whichTab) {
    	case SubscribedForumsTab.TAB_THREADS:
	    	getMenuInflater().inflate(R.menu.subscriptioncontext, menu);
	    	menu.setHeaderTitle(R.string.subscription);
	    	break;
    	case SubscribedForumsTab.TAB_FORUMS:
    		getMenuInflater().inflate(R.menu.subscriptionforumcontext, menu);
    		menu.setHeaderTitle(R.string.Favorites);
    		
    		break;
    	}
    }

    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo menuInfo =
    		(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.unsubscribe:
        	net.dradebex.android.forumrunner.data.Thread sub =  (net.dradebex.android.forumrunner.data.Thread)adapter.getItem(menuInfo.position);

        	// On success the whole current tab is reloaded; any other message leaves the list
        	// unchanged.
        	final Handler handler = new Handler() {
        		public void handleMessage(Message message) {
        			switch (message.what) {
        			case HttpConnection.DID_SUCCEED:
        				doRefresh();
        				break;
        			}
        		}
        	};

        	request = new HttpConnection(handler, mainApp.cookieStore);
        	request.addParam("cmd", "unsubscribe_thread");
        	request.addParam("threadid", String.valueOf(sub.threadID));
        	// Uses the same endpoint that doLoad posts to.
        	request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
        	break;
        case R.id.unfavorite:
        	Forum forum = (Forum)adapter.getItem(menuInfo.position);
        	
        	// The favorite is removed locally with no network call, and doRefresh then reloads the
        	// forums tab.
        	mainApp.db.deleteFavoriteForum(
        		DataManager.getInstance(mainApp).getCurrentForumID(), 
        		forum.forumID, 
        		false
        	); 
        	
        	doRefresh();
        	break;
        default:
        	result = super.onContextItemSelected(item);
        }
        return result;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.subscribed, menu);
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case R.id.logout:
        	// Removing the dialog first gives the user a new login dialog on each choice.
        	removeDialog(DIALOG_LOGIN);
        	showDialog(DIALOG_LOGIN);
        	break;
        case R.id.refresh:
        	doRefresh();
        	break;
        default:
        	// Returning false lets the system handle items this menu does not know.
        	result = false; 
        }
        return result;
    }

    /**
     * Clears the adapter and only the current tab's cache, then rebuilds through
     * updatePage(false); the other tab's cache and its loaded flag are kept.
     */
    private void doRefresh() {
    	adapter.removeAll();
    	switch (whichTab) {
    	case SubscribedForumsTab.TAB_THREADS:
    		dataCache.clear();
    		break;
    	case SubscribedForumsTab.TAB_FORUMS:
    		forumsCache.clear();
    		break;
    	}
    	updatePage(false);
    }
    
	private void updatePage(boolean restoring) {
		adapter = new SubscribedAdapter(this, new SubscribedAdapter.OnSubscribedForumsTabChanged () {
			// A tab switch empties the adapter, then replays the cache if that tab has been
			// loaded, otherwise fetches it through doRefresh.
			public void tabChanged(String tab) {
				if (tab.equals("threads")) {
					whichTab = SubscribedForumsTab.TAB_THREADS;
				} else if (tab.equals("forums")) {
					whichTab = SubscribedForumsTab.TAB_FORUMS;
				}
				
				adapter.removeAll();
				switch(whichTab) {
				case SubscribedForumsTab.TAB_THREADS:
					// The page state is copied into the adapter before the cached rows, which
					// include the pager rows, are replayed.
					adapter.currentPage = currentPage;
					adapter.numPages = numPages;
					
					if (!threadsTabLoaded) {
						doRefresh();
					} else {
						for (Object tr : dataCache) {
							adapter.add(tr);
						}
					}
					break;
				case SubscribedForumsTab.TAB_FORUMS:
					if (!forumsTabLoaded) {
						doRefresh();
					} else {
						for (Object tr : forumsCache) {
							adapter.add(tr);
						}
					}
				}
			}
		});
		
		// Only the active tab's cache is replayed; the other tab fills when it is selected.
		if (restoring) {
			switch(whichTab) {
			case SubscribedForumsTab.TAB_THREADS:
				for (Object tr : dataCache) {
					adapter.add(tr);
				}
				adapter.currentPage = currentPage;
				adapter.numPages = numPages;
				break;
			case SubscribedForumsTab.TAB_FORUMS:
				for (Object tr : forumsCache) {
					adapter.add(tr);
				}
				break;
			}
		}
		
		ListView list = (ListView)findViewById(R.id.list);
		// Drag-and-drop reordering is wired only when the layout's list is a DragNDropListView.
		if (list instanceof DragNDropListView) {
			DragNDropListView dragList = (DragNDropListView)list;
			
			dragList.setDropListener(new DropListener() {
			     public void onDrop(int from, int to) {
			         
			          // A drop onto the tab header row is refused, so the header stays first.
			          if (adapter.getItem(to) instanceof SubscribedForumsTab) return;
			         
			          adapter.onDrop(from, to);
			          ((ListView)findViewById(R.id.list)).invalidateViews();
			         
			          // After a reorder the favorites of the current forum are deleted and
			          // re-added in the adapter's new order, skipping rows whose forumID is not
			          // positive.
			          mainApp.db.deleteFavorites(DataManager.getInstance(mainApp).getCurrentForumID());
			          for (int i = 0; i < adapter.getCount(); i++) {
			        	  
			        	  Object o = adapter.getItem(i);
			        	  if (o instanceof Forum) {
			        		  Forum forum = (Forum)o;
			        		  if (forum.forumID > 0) {
			        		      mainApp.db.addFavoriteForum(
					        			DataManager.getInstance(mainApp).getCurrentForumID(), 
					        			forum.forumID,
					        			forum.forumName
					        	  );
			        		  }
			        	  }
			          }
			          
			         // forumsCache is rebuilt from the adapter, so a later tab switch replays the
			         // new order.
			         forumsCache.clear();
			         for (int i = 0; i < adapter.getCount(); i++) {
			        	 forumsCache.add(adapter.getItem(i));
			         }
			     }
			});
			
			dragList.setDragListener(new DragListener() {
				// Highlight colour applied to a dragged row; defaultBackgroundColor keeps the
				// colour that onStopDrag puts back.
				int backgroundColor = 0x99444444;
				int defaultBackgroundColor;
				
				public void onDrag(int x, int y, ListView listView) {
				}

			    // Only Forum rows can be dragged; headers, text rows and threads cannot.
			    public boolean allowDrag(int position) {
			    	// get the position item in the adapter and return true if it is a forum
			    	if (adapter.getItem(position) instanceof Forum) {
			    		return true;
			    	} else {
			    		return false;
			    	}
			    }

			    public void onStartDrag(View itemView) {
			           itemView.setVisibility(View.INVISIBLE);
			           // The background is saved before the highlight is applied, so onStopDrag
			           // can restore it.
			           defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			           itemView.setBackgroundColor(backgroundColor);
			           ImageView iv = (ImageView)itemView.findViewById(R.id.dragger);
			           if (iv != null) iv.setVisibility(View.INVISIBLE);
			    }

			    public void onStopDrag(View itemView) {
			           itemView.setVisibility(View.VISIBLE);
			           itemView.setBackgroundColor(defaultBackgroundColor);
			           ImageView iv = (ImageView)itemView.findViewById(R.id.dragger);
			           if (iv != null) iv.setVisibility(View.VISIBLE);
			    }
			});
		}
		
		list.setAdapter(adapter);
		registerForContextMenu(list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListView listView = ((ListView) parent);
				// The activity is taken from the list's context to build the intent and to start
				// the next screen.
				SubscribedActivity activity = (SubscribedActivity) listView.getContext();
				Intent i;
				if (listView.getAdapter().getItem(position) instanceof net.dradebex.android.forumrunner.data.Thread) {
					net.dradebex.android.forumrunner.data.Thread thread = (net.dradebex.android.forumrunner.data.Thread) listView.getAdapter().getItem(position);
					// Opening a thread with new posts schedules a reload for when the user comes
					// back.
					if (thread.hasNewPosts) {
						refreshOnRestore = true;
					}
					i = new Intent(activity, ThreadViewActivity.class);
					i.putExtra("threadID", thread.threadID);
					i.putExtra("threadTitle", thread.threadTitle);
				} else if (listView.getAdapter().getItem(position) instanceof Forum) {
					Forum forum = (Forum) listView.getAdapter().getItem(position);
					i = new Intent(activity, ForumBrowserActivity.class);
					i.putExtra("forumName", forum.forumName);
					i.putExtra("forumID", forum.forumID);
					// exitOnBackIfTop is passed to ForumBrowserActivity along with the forum name
					// and id.
					i.putExtra("exitOnBackIfTop", true);
				} else {
					// Clicks on headers, pagers and text rows do nothing.
					return;
				}
				
				((SubscribedActivity)listView.getContext()).startActivity(i);
			}
		});

		// On a fresh load the tab header is added only when mainApp.featureCheck passes; that also
		// marks the tab as loaded, and without it both flags stay false.
		if (!restoring) {
			if (mainApp.featureCheck("1.7.0", "1.3.0", "1.1.0", "1.1.0", "1.0.0")) {
				SubscribedForumsTab tab = new SubscribedForumsTab();
				tab.whichTab = whichTab;
				adapter.add(tab);
				switch (whichTab) {
				case SubscribedForumsTab.TAB_THREADS:
					dataCache.add(tab);
					threadsTabLoaded = true;
					break;
				case SubscribedForumsTab.TAB_FORUMS:
					forumsCache.add(tab);
					forumsTabLoaded = true;
					break;
				}
			}

			doLoad();
		}
	}
	
	/**
	 * Any unknown tab value falls back to dataCache.
	 */
	private ArrayList<Object> getDestinationArray() {
		ArrayList<Object> destination;
    	switch(whichTab) {
    	case SubscribedForumsTab.TAB_THREADS: destination = dataCache; break;
    	case SubscribedForumsTab.TAB_FORUMS: destination = forumsCache; break;
    	default:
    		destination = dataCache;
    	}
    	
    	return destination;
	}

	private void doLoad() {
		// Removes rows from the end down to the tab header, so the header survives a reload; with
		// no header the adapter ends up empty.
		while (adapter.getCount() > 0 && !(adapter.getItem(adapter.getCount()-1) instanceof SubscribedForumsTab)) {
			adapter.removeLast();
		}
		
		// Trims the active cache the same way, so the adapter and its cache stay in step.
		while (getDestinationArray().size() > 0 && !(getDestinationArray().get(getDestinationArray().size() - 1) instanceof SubscribedForumsTab)) {
			getDestinationArray().remove(getDestinationArray().size()-1);
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String)message.obj);
					break;
				}
			}
		};
		
		// With no favorites, no request is sent: one text row is shown and cached, and no loading
		// dialog opens.
		if (whichTab == SubscribedForumsTab.TAB_FORUMS) {
			ArrayList<Favorite> favs = mainApp.db.getFavorites(
				DataManager.getInstance(mainApp).getCurrentForumID());
			
			if (favs.size() == 0) {
				TextRow tr = new TextRow();
				tr.text = getString(R.string.nofavoriteforums);
				adapter.add(tr);
				forumsCache.add(tr);
				return;
			}
		}
		
		request = new HttpConnection(handler, mainApp.cookieStore);

		switch(whichTab) {
		case SubscribedForumsTab.TAB_THREADS:
        	request.addParam("cmd", "get_subscriptions"); 
    		request.addParam("page", Integer.toString(currentPage));
    		// Page size and preview type come from the settings, with defaults "10" and "2".
    		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
    		request.addParam("previewtype", ForumRunnerApplication.settings.getString("previewType", "2"));
    		break;
    	case SubscribedForumsTab.TAB_FORUMS:
    		ArrayList<Favorite> favs = mainApp.db.getFavorites(
				DataManager.getInstance(mainApp).getCurrentForumID());
			// Joins the favorite ids with commas; favorites 3, 7 and 12 give "3,7,12".
			String forumids = "";
			for (int i = 0; i < favs.size(); i++) {
				if (i > 0) {
					forumids = forumids + ",";
				}
				forumids = forumids + favs.get(i).subForumID;
			}
    		request.addParam("cmd", "get_forum_data");
    		request.addParam("forumids", forumids);
    		break;
    	}
		
		// The dialog is shown before posting; processResponse dismisses it after handling the
		// reply.
		showDialog(DIALOG_LOADING);
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}
	
	/**
	 * Runs on the handler after a successful request and appends rows after the header that doLoad
	 * kept.
	 */
	public void processResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			
			// Notice counts are stored only while logged in; a missing field counts as 0.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}
			
			// When success is false, the server's message is shown and no rows are added.
			if (!json.getBoolean("success")) {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setPositiveButton(R.string.ok, null)
				.setMessage(json.getString("message"))
				.show();
			} else {
				switch(whichTab) {
				case SubscribedForumsTab.TAB_THREADS:
					totalSubs = json.getJSONObject("data").optInt("total_threads"); 
					// Rounds up: 23 threads at 10 per page gives ceil(2.3) = 3 pages, and 0
					// threads gives 0 pages.
					numPages = (int) Math.ceil((totalSubs * 1.0)/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
					adapter.currentPage = currentPage;
					adapter.numPages = numPages;
	
					// Pagers are added only when there is more than one page: this one at the top
					// with textTop false, and a second at the bottom with textTop true.
					if (numPages > 1) {
						Pager newPager = new Pager();
						newPager.textTop = false;
						adapter.addPager(newPager);
						dataCache.add(newPager);
					}
	
					if (json.getJSONObject("data").has("threads")) {
				        String previous_forum_title = null; 

						// Starts from the forum of the last thread already cached, so a section
						// title is inserted only when the forum name changes; threads from forums
						// A, A, B give title A, two threads, title B, one thread.
						for (int i = 0; i < dataCache.size(); i++) {
							Object o = dataCache.get(i);
							if (o instanceof net.dradebex.android.forumrunner.data.Thread) {
								previous_forum_title = ((net.dradebex.android.forumrunner.data.Thread)o).threadForumName;
							}
						}
						
						JSONArray threads = json.getJSONObject("data").getJSONArray("threads");
						
						for (int i = 0; i < threads.length(); i++) {
							net.dradebex.android.forumrunner.data.Thread newThread = processObject(threads.getJSONObject(i));
							if (!newThread.threadForumName.equals(previous_forum_title)) {
								SectionTitle st = new SectionTitle();
								st.title = newThread.threadForumName;
								adapter.add(st);
								dataCache.add(st);
								previous_forum_title = newThread.threadForumName;
							}
							adapter.addThread(newThread);
							dataCache.add(newThread);
						}
					}
	
					if (numPages > 1) {
						Pager newPager = new Pager();
						newPager.textTop = true;
						adapter.addPager(newPager);
						dataCache.add(newPager);
					}
	
					// An empty subscription list shows a single text row instead.
					if (totalSubs == 0) {
						TextRow tr = new TextRow();
						tr.text = getString(R.string.nosubscriptions);
						adapter.add(tr);
						dataCache.add(tr);
					}
					break;
				case SubscribedForumsTab.TAB_FORUMS:
					if (json.getJSONObject("data").has("forums")) {
						JSONArray forums = json.getJSONObject("data").getJSONArray("forums");
						for (int i = 0; i < forums.length(); i++) {
							JSONObject o = forums.getJSONObject(i);
							Forum newForum = new Forum();
							// getInt and getString throw when id or name is missing, which sends
							// the whole reply to the catch below; "new" defaults to false.
							newForum.forumID = o.getInt("id");
							newForum.forumName = o.getString("name");
							newForum.forumNew = o.optBoolean("new", false);
							if (o.has("icon")) {
								// A relative icon name such as "x.png" becomes
								// "<forumURL>/forumrunner/icons/x.png".
								newForum.iconURL = String.format(
									"%s/forumrunner/icons/%s",
									mainApp.getForumData().get("forumURL"), 
									o.getString("icon")
								);
							}
	
							adapter.addForum(newForum);
							forumsCache.add(newForum);
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any parse failure is reported silently with the request URL and the raw reply
			// attached, then a parse error alert is shown; rows added before the failure stay.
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
		// dismissDialog throws if the loading dialog is not showing, so the failure is caught and
		// printed.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Missing fields fall back to org.json defaults: an empty string, 0 for the id and "0" for the
	 * post count; any exception is printed and the partly filled Thread is still returned.
	 */
	public net.dradebex.android.forumrunner.data.Thread processObject(JSONObject obj) {
		net.dradebex.android.forumrunner.data.Thread newThread = new net.dradebex.android.forumrunner.data.Thread();
		try {
			if (obj.has("avatarurl")) { newThread.threadAvatar = obj.getString("avatarurl"); }
			if (obj.optBoolean("attach", false)) { newThread.hasAttachments = true; }
			if (obj.optBoolean("poll", false)) { newThread.hasPoll = true; }
			newThread.hasNewPosts = ForumRunnerApplication.possibleBoolean(obj.opt("new_posts"));
			if (obj.optInt("announcement", 0) == 1) { newThread.isAnnouncement = true; }
			newThread.threadID = obj.optInt("thread_id");
			newThread.threadPoster = obj.optString("post_username");
			newThread.threadDate = obj.optString("post_lastposttime");
			newThread.threadTitle = obj.optString("thread_title");
			newThread.threadSummary = obj.optString("thread_preview");
			newThread.threadForumName = obj.optString("forum_title");
			newThread.threadPosts = obj.optString("total_posts", "0");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newThread;
	}

	// 0 first page, 1 previous, 2 next, 3 last page, 4 choose a page
	public void onPagerClicked(int id) {
		// A reload happens only when the page actually changes; for example, next on the last page
		// or first on page 1 does nothing.
		boolean pageChanged = false;
		
		switch(id) {
		case 0:
			if (currentPage != 1) { 
				currentPage = 1;
				pageChanged = true;
			}
			break;
		case 1:
			if (currentPage > 1) {
				currentPage--;
				pageChanged = true;
			}
			break;
		case 2:
			if (currentPage < numPages) {
				currentPage++;
				pageChanged = true;
			}
			break;
		case 3:
			if (currentPage != numPages) { 
				currentPage = numPages;
				pageChanged = true;
			}
			break;
		case 4:
			// Choosing a page opens a new pager dialog, whose own listener clamps the page and
			// calls doLoad.
			removeDialog(DIALOG_PAGE);
			showDialog(DIALOG_PAGE);
			break;
		}
		
		if (pageChanged) {
			doLoad();
		}
	}
}
