/*
 * Shows a paged list of private messages fetched from the forum's request.php endpoint, with an
 * inbox tab and a sent-items tab. onCreate either restores page counters and per-tab row caches
 * from the saved bundle or starts at page 1, then updatePage builds a PMAdapter and, when nothing
 * was restored, doLoad posts a get_pms request. processResponse rebuilds the adapter rows (tab
 * header, optional top pager, messages, optional bottom pager) and mirrors them into the active
 * tab's cache. Tab switches, pager buttons, the page dialog, the editor result and context-menu
 * deletes all lead back to doLoad or doRefresh, and whichTab decides which cache and saved
 * counters are read or written.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.PMAdapter;
import net.dradebex.android.forumrunner.data.PM;
import net.dradebex.android.forumrunner.data.PMTab;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The List of Private Messages the user has. Users can also select a tab to view
 * just their sent PMs instead of the Inbox. Much of the View management for this
 * Activity is done with an {@link PMAdapter}.
 */
public class PMActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to build
	 * each dialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;
	private static final int DIALOG_LOGIN = 3;
	
	/**
	 * Values sent as the folderid parameter; getFolderID picks the VB_ pair or the PHPBB_ pair
	 * depending on what mainApp reports.
	 */
	private static final int VB_INBOX = 0;
	private static final int VB_SENT = -1;
	
	private static final int PHPBB_INBOX = 0;
	private static final int PHPBB_SENT = -2;
	
	
	/**
	 * Set from the application context in onCreate; every request reads the cookie store and forum
	 * URL through it, so the other methods rely on onCreate having run.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Holds the most recently started request, so the loading dialog's cancel listener flags only
	 * that one; a delete started later replaces it.
	 */
	private HttpConnection request;
	private PMAdapter adapter;
	
	/**
	 * These describe the tab on screen; the saved fields below keep each tab's own page and total
	 * so switching back restores them.
	 */
	private int currentPage;
	private int numPages;
	private int totalPMs;
	/**
	 * <p><strong>0</strong> = Inbox</p>
	 * <p><strong>1</strong> = Sent Items folder</p>
	 */
	private int whichTab;
	private int savedInboxPage;
	private int savedSentPage;
	private int savedInboxTotalPMs;
	private int savedSentTotalPMs;
	/**
	 * Set true once a tab's load succeeds; while true, switching to that tab replays its cache
	 * instead of requesting again.
	 */
	boolean inboxLoading = false;
	boolean sentLoading = false;
	
	/**
	 * Ordered copies of each tab's adapter rows (PMTab, Pager and PM objects), saved whole as
	 * Serializable and replayed into a new adapter after restore or a tab switch.
	 */
	public ArrayList<Object> inboxCache = new ArrayList<Object>();
	public ArrayList<Object> sentCache = new ArrayList<Object>();
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated layout
		// uses it.
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();
		boolean restored = false;
		
		// Keys must match those written in onSaveInstanceState; a missing loading flag reads as
		// false.
		if (savedInstanceState != null) {
			inboxCache = (ArrayList<Object>) savedInstanceState.getSerializable("inboxCache");
			sentCache = (ArrayList<Object>) savedInstanceState.getSerializable("sentCache");
			currentPage = savedInstanceState.getInt("currentPage");
			numPages = savedInstanceState.getInt("numPages");
			totalPMs = savedInstanceState.getInt("totalPMs");
			whichTab = savedInstanceState.getInt("whichTab");
			savedInboxPage = savedInstanceState.getInt("savedInboxPage");
			savedInboxTotalPMs = savedInstanceState.getInt("savedInboxTotalPMs");
			savedSentPage = savedInstanceState.getInt("savedSentPage");
			savedSentTotalPMs = savedInstanceState.getInt("savedSentTotalPMs");
			inboxLoading = savedInstanceState.getBoolean("inboxLoading", false);
			sentLoading = savedInstanceState.getBoolean("sentLoading", false);
			restored = true;
		} else {
			// Fresh start: both tabs begin on page 1 and whichTab keeps its default of 0.
			currentPage = 1;
			savedInboxPage = 1;
			savedSentPage = 1;
		}

		setContentView(R.layout.pmlist);
		
		// The header colour string goes through Color.parseColor, which throws
		// IllegalArgumentException for an unrecognised string.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null)
			((RelativeLayout)findViewById(R.id.title_container))
				.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		
		((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(getString(R.string.privatemessages));
		
		// With restored true the cached rows are shown and no request is made.
		updatePage(restored);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPage", currentPage);
		outState.putInt("numPages", numPages);
		outState.putInt("totalPMs", totalPMs);
		outState.putInt("whichTab", whichTab);
		outState.putInt("savedInboxPage", savedInboxPage);
		outState.putInt("savedSentPage", savedSentPage);
		outState.putInt("savedInboxTotalPMs", savedInboxTotalPMs);
		outState.putInt("savedSentTotalPMs", savedSentTotalPMs);
		outState.putBoolean("inboxLoading", inboxLoading);
		outState.putBoolean("sentLoading", sentLoading);
		outState.putSerializable("sentCache", sentCache);
		outState.putSerializable("inboxCache", inboxCache);
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean consumed;
    	
        // Back on any tab other than the first broadcasts a request to go to tab 0 and consumes
        // the key; on tab 0 normal handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (ScrollableTabActivity.CURRENT_TAB_IDX != 0)) {
    		Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
    		i.putExtra("tab", 0);
    		sendBroadcast(i);
    		
    		consumed = true;       	
        } else {
        	consumed = super.onKeyDown(keyCode, event);
        }   
        return consumed;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Android keeps a dialog per id after its first creation, which is why callers remove
		// DIALOG_PAGE and DIALOG_LOGIN before showing them, so they are rebuilt with current
		// values such as numPages.
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.loading));
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						// Cancelling only sets the flag on the current request object; what
						// happens to the reply depends on HttpConnection.
						request.cancelRequest = true;
					}
				}
			});
			dialog = pd;
			break;
		case DIALOG_PAGE:
			dialog = new PagerDialog(this, numPages, new PagerDialog.OnChangePageListener() {
				@Override
				public void changePage(int newPage) {
					// Clamps the picked page: with 5 pages, 9 becomes 5 and 0 becomes 1; with 0
					// pages, any entry ends as 0.
					if (newPage < 1) {
						newPage = 1;
					}
					if (newPage > numPages) {
						newPage = numPages;
					}
					currentPage = newPage;
					doLoad();
				}
			});
			break;
		case DIALOG_LOGIN:
			dialog = new LoginDialog(this);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logout = menu.findItem(R.id.logout);
		
		// Called before each menu display, so the logout item tracks the current login state.
		logout.setVisible(DataManager.getInstance(mainApp).getLoggedIn());
		
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pmcontext, menu);
		menu.setHeaderTitle(R.string.privatemessage);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pm, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			doRefresh();
			break;			
		case R.id.logout:
			// Removing first forces a new LoginDialog on every selection.
			removeDialog(DIALOG_LOGIN);
			showDialog(DIALOG_LOGIN);
			break;
		case R.id.newpm:
			// When Branding.IS_LIMITED is set, composing is replaced by the unregistered prompt.
			if (Branding.IS_LIMITED) {
				mainApp.unregisteredPrompt(this, true);
			} else {
				Intent i = new Intent(this, EditorActivity.class);
				// Every editor launch here uses editorType 2 and request code 2; onActivityResult
				// reads only the returned extras.
				i.putExtra("editorType", 2);
				startActivityForResult(i, 2);
			}
			break;
		default:
			consumed = false;
			break;
		}
		
		return consumed;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		
		// Limited builds get the prompt for every context action, delete included.
		if (Branding.IS_LIMITED) {
			mainApp.unregisteredPrompt(this, true);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Intent i;
			
			PM pm = (PM) adapter.getItem(info.position);
			
			switch (item.getItemId()) {
			case R.id.delete:
				// Delete posts delete_pm with the message id; on DID_SUCCEED the list reloads
				// through doRefresh, and other outcomes change nothing here.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case HttpConnection.DID_SUCCEED:
							doRefresh();
							break;
						}
					}
				};
				request = new HttpConnection(handler, mainApp.cookieStore);
				request.addParam("cmd", "delete_pm");
				request.addParam("pm", String.valueOf(pm.pmID));
				
				request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
				
				break;
			case R.id.reply:
				i = new Intent(this, EditorActivity.class);
				i.putExtra("pmID", pm.pmID);
				// The reply body quotes sender and summary, e.g. sender user1 with summary hi
				// gives [QUOTE="user1"]hi[/QUOTE] followed by a blank line, and the title gets a
				// "Re: " prefix.
				i.putExtra("body", String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", pm.pmFrom, pm.pmSummary));
				i.putExtra("title", String.format("Re: %s", pm.pmTitle));
				i.putExtra("editorType", 2);
				i.putExtra("recipients", pm.pmFrom);
				startActivityForResult(i, 2);
				break;
			case R.id.forward:
				i = new Intent(this, EditorActivity.class);
				i.putExtra("pmID", pm.pmID);
				// Forwarding carries the summary without a quote block and sets no recipients.
				i.putExtra("body", pm.pmSummary);
				i.putExtra("title", String.format("Fwd: %s", pm.pmTitle));
				i.putExtra("editorType", 2);
				startActivityForResult(i, 2);				
				break;
			default:
				consumed = super.onContextItemSelected(item);
			}
			
		}
		
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned Intent whose success extra is true reloads the list; a null Intent or
		// success false leaves it as is.
		if (data != null) {
			boolean cancelled = data.getBooleanExtra("cancelled", false);
			boolean success = data.getBooleanExtra("success", false);
			
			if (success) {
				doRefresh();
			}
		}
	}
	
	/**
	 * Rebuilds the adapter and list bindings from scratch, then loads the current page of the
	 * current tab.
	 */
	private void doRefresh() {
		updatePage(false);
	}

	private void updatePage(boolean restored) {
		// Each call makes a new adapter; its tab listener points whichTab and the current counters
		// at the chosen tab's saved values.
		adapter = new PMAdapter(this, new PMAdapter.OnThreadTabChanged() {
			@Override
			public void tabChanged(String tabId) {
				// An unrecognised tab id leaves whichTab unchanged, but the list is still cleared
				// and refilled for that tab.
				if (tabId.equals("inbox")) {
					whichTab = PMTab.TAB_INBOX;
				} else if (tabId.equals("sentitems")) {
					whichTab = PMTab.TAB_SENT;
				}
				
				adapter.removeAll();
				
				switch (whichTab) {
				case PMTab.TAB_INBOX:
					currentPage = savedInboxPage;
					totalPMs = savedInboxTotalPMs;
					// Page count rounds up: 23 messages at 10 per page gives ceil(2.3) = 3; a
					// non-numeric itemsPerPage setting throws NumberFormatException.
					numPages = (int) Math.ceil((totalPMs*1.0)/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
					adapter.currentPage = currentPage;
					adapter.numPages = numPages;
					// A tab not yet loaded goes through doRefresh, which replaces this adapter and
					// fetches; a loaded tab is redrawn from its cache.
					if (!inboxLoading) {
						doRefresh();
					} else {
						for (Object o: inboxCache) {
							adapter.add(o);
						}
						adapter.notifyDataSetChanged();
					}
					break;
				case PMTab.TAB_SENT:
					currentPage = savedSentPage;
					totalPMs = savedSentTotalPMs;
					numPages = (int) Math.ceil((totalPMs*1.0)/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
					adapter.currentPage = currentPage;
					adapter.numPages = numPages;
					if (!sentLoading) {
						doRefresh();
					} else {
						for (Object o: sentCache) {
							adapter.add(o);
						}
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		});
	
		// After a restore the active tab's cached rows go straight into the fresh adapter,
		// together with the saved page counters.
		if (restored) {
			switch (whichTab) {
			case PMTab.TAB_INBOX:
				for (Object o: inboxCache) {
					adapter.add(o);
				}
				break;
			case PMTab.TAB_SENT:
				for (Object o: sentCache) {
					adapter.add(o);
				}
				break;
			}
			adapter.currentPage = currentPage;
			adapter.numPages = numPages;
		}
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// The empty view stays unset until a response arrives, so the no-messages view does not
		// show while loading; processResponse sets it.
		list.setEmptyView(null);
		registerForContextMenu(list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView l = (ListView) parent;
				// The list's context is this activity, which starts the detail screen.
				PMActivity context = (PMActivity) l.getContext();
				
				PM pm = (PM) adapter.getItem(position);
				
				Intent i = new Intent(context, PMDetailActivity.class);
				
				i.putExtra("pmID", pm.pmID);
				i.putExtra("pmTitle", pm.pmTitle);
				// The detail screen is told which folder the message came from, using the same
				// folder id the list request used.
				i.putExtra("isSentFolder", whichTab == PMTab.TAB_SENT);
				i.putExtra("folderID", getFolderID());
				
				context.startActivity(i);
			}
		});
		
		// Restored instances show cached rows and skip the request.
		if (!restored) {
			doLoad();
		}
	}
	
	private void doLoad() {
		// The loading dialog is dismissed in processResponse, which only the DID_SUCCEED message
		// reaches.
		showDialog(DIALOG_LOADING);
		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String) msg.obj);
					break;
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "get_pms");
		request.addParam("folderid", String.valueOf(getFolderID()));
		// Pages are 1-based, matching currentPage's starting value of 1.
		request.addParam("page", Integer.toString(currentPage));
		request.addParam("perpage", ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}
	
	public void processResponse(final String response) {
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.noprivatemessages));
		registerForContextMenu(list);

		// Adapter and the active tab's cache are emptied before parsing so rows are never
		// duplicated; after a failure the list stays empty.
		adapter.removeAll();
		
		if (whichTab == PMTab.TAB_INBOX) {
			inboxCache.clear();
		} else {
			sentCache.clear();
		}
		
		try {
			JSONObject json = new JSONObject(response);
			

			// Notice counters are updated only while logged in; missing keys count as 0.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
			}
			
			// getBoolean throws JSONException when success is absent, which lands in the catch
			// below.
			if (json.getBoolean("success")) {
				// The tab header is always the first row on success, so the order is header, top
				// pager when over one page, messages, bottom pager.
				PMTab pmTab = new PMTab();
				pmTab.whichTab = whichTab;
				adapter.add(pmTab);
				
				if (whichTab == PMTab.TAB_INBOX) {
					// Marks this tab's cache as filled, so later tab switches replay it instead of
					// reloading.
					inboxLoading = true;
					inboxCache.add(pmTab);
				} else {
					sentLoading = true;
					sentCache.add(pmTab);
				}
				
				// optInt gives 0 when total_pms is missing, which yields 0 pages and no pager
				// rows.
				totalPMs = json.getJSONObject("data").optInt("total_pms");

				numPages = (int) Math.ceil((totalPMs*1.0)/(Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"))*1.0));
				adapter.currentPage = currentPage;
				adapter.numPages = numPages;
				
				// Remembered so that leaving this tab and coming back reopens the same page and
				// total.
				if (whichTab == PMTab.TAB_INBOX) {
					savedInboxPage = currentPage;
					savedInboxTotalPMs = totalPMs;
				} else {
					savedSentPage = currentPage;
					savedSentTotalPMs = totalPMs;
				}
				
				// Pager rows appear only with more than one page: 10 messages at 10 per page gives
				// 1 page and none.
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = false;
					adapter.addPager(newPager);
					if (whichTab == PMTab.TAB_INBOX) {
						inboxCache.add(newPager);
					} else {
						sentCache.add(newPager);
					}
				}
				
				if (json.getJSONObject("data").has("pms")) {
					JSONArray pms = json.getJSONObject("data").getJSONArray("pms");
					
					for (int i = 0; i < pms.length(); i++) {
						JSONObject obj = pms.getJSONObject(i);
						PM newPM = new PM();
						
						// The avatar is set only when present; the other fields fall back to 0 or
						// an empty string through the opt getters.
						if (obj.has("avatarurl")) {
							newPM.pmAvatar = obj.getString("avatarurl");
						}
						newPM.pmType = obj.optInt("new_pm", 0);
						newPM.pmID = obj.optInt("id");
						newPM.pmFrom = obj.optString("username");
						newPM.pmTitle = obj.optString("title");
						newPM.pmSummary = obj.optString("message");
						newPM.pmDate = obj.optString("pm_timestamp");

						adapter.add(newPM);
						if (whichTab == PMTab.TAB_INBOX) {
							inboxCache.add(newPM);
						} else {
							sentCache.add(newPM);
						}
					}
				}
								
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = true;
					adapter.addPager(newPager);
					if (whichTab == PMTab.TAB_INBOX) {
						inboxCache.add(newPager);
					} else {
						sentCache.add(newPager);
					}
				}		
				
			} else {
				// A server-side failure shows the server's message, and no tab header is added.
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setPositiveButton(R.string.ok, null)
				.setMessage(json.getString("message"))
				.show();				
			}
			
		} catch (Exception e) {
			// Parse failures are reported silently with the request URL and raw response attached,
			// then the user sees a generic parse error.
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
		
		// Scrolls back to the top after every load, whether it succeeded or not.
		list.setSelection(0);
		
		// dismissDialog throws when the dialog was never shown, so that case is caught and
		// printed.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps whichTab to the server folder id, e.g. sent on VB gives -1 and sent on PHPBB gives -2;
	 * any other combination returns 0.
	 */
	private int getFolderID() {
		int id = 0;
		
		if (mainApp.isVB()) {
			switch (whichTab) {
			case PMTab.TAB_INBOX:
				id = VB_INBOX;
				break;
			case PMTab.TAB_SENT:
				id = VB_SENT;
				break;
			}
		} else if (mainApp.isPHPBB()) {
			switch (whichTab) {
			case PMTab.TAB_INBOX:
				id = PHPBB_INBOX;
				break;
			case PMTab.TAB_SENT:
				id = PHPBB_SENT;
				break;
			}
		}
		
		return id;
	}
	
	/**
	 * Buttons: 0 = first, 1 = previous, 2 = next, 3 = last, 4 = page picker.
	 */
	public void onPagerClicked(int button) {
		// Buttons 0 to 3 reload only when the page really changes, e.g. next on the last page does
		// nothing; button 4 opens the page dialog, which loads through its own listener.
		boolean pageChanged = false;

		switch (button) {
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
			removeDialog(DIALOG_PAGE);
			showDialog(DIALOG_PAGE);
			break;
		}
		
		if (pageChanged) {
			doLoad();
		}
	}
}
