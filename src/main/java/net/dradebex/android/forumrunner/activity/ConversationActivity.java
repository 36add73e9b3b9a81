/*
 * Shows one page of the forum's conversations in a list and lets the user page through them, open
 * one, leave one or start a new one. onCreate either restores the saved rows and page counts or
 * starts at page 1, and updatePage then builds a fresh adapter and either refills it from
 * dataCache or calls doLoad. doLoad posts get_conversations and its handler hands the reply to
 * processResponse. processResponse rebuilds the adapter and dataCache together, adding pager rows
 * around the conversations, so onSaveInstanceState can store exactly what is shown. Leaving a
 * conversation, a successful editor result, the refresh item, or coming back after opening a
 * conversation with new posts all reload the current page through doRefresh.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.SubscribedAdapter;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.dialog.PagerDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationActivity extends Activity {
	/**
	 * Set from the application context in onCreate and read by the handlers, menus and request
	 * builders.
	 */
	private static volatile ForumRunnerApplication mainApp;

	// Private dialog vars
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PAGE = 2;
	private static final int DIALOG_LOGIN = 3;

	// Private vars
	private SubscribedAdapter adapter;
	/**
	 * Holds the same rows as the adapter in the same order (optional top pager, conversations,
	 * optional bottom pager); it is serialized on save so a restore can rebuild the list without a
	 * request.
	 */
	public ArrayList<Object> dataCache = new ArrayList<Object>();
	/**
	 * The latest request only; each load or leave replaces it, so cancelling the loading dialog
	 * flags just that one.
	 */
	private HttpConnection request;
	/**
	 * One-based page number sent as the "page" parameter.
	 */
	private int currentPage;
	/**
	 * Stays 0 until a successful response sets it.
	 */
	private int numPages;
	private int totalConvs;
	
	/**
	 * Set when a conversation with new posts is opened, so the list reloads once on return.
	 */
	private boolean refreshOnRestore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		
		mainApp = (ForumRunnerApplication) getApplicationContext();

		// Decides whether updatePage refills from dataCache or asks the server.
		boolean restored = false;
		if (savedInstanceState != null) {
			dataCache = (ArrayList<Object>) savedInstanceState
					.getSerializable("dataCache");
			currentPage = savedInstanceState.getInt("currentPage");
			numPages = savedInstanceState.getInt("numPages");
			totalConvs = savedInstanceState.getInt("totalConvs");
			restored = true;
		} else {
			currentPage = 1;
		}

		setContentView(R.layout.conversationlist);
		
		// The header colour is optional; when present, Color.parseColor turns the stored string
		// into the background colour.
		if (DataManager.getInstance(mainApp).getHeaderColor() != null)
			((RelativeLayout) findViewById(R.id.title_container))
					.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp)
							.getHeaderColor()));
		((RelativeLayout) findViewById(R.id.title_container))
				.setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(getString(R.string.Conversations));

		updatePage(restored);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPage", currentPage);
		outState.putInt("numPages", numPages);
		outState.putInt("totalConvs", totalConvs);
		outState.putSerializable("dataCache", dataCache);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
	    // Cleared before refreshing so the reload happens once per opened conversation.
	    if (refreshOnRestore) {
	        refreshOnRestore = false;
	        doRefresh();
	    }
	    
	    super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Outside the "messages" tab, Back broadcasts a switch to tab 0 and consumes the key
		// instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !ScrollableTabActivity.CURRENT_TAB.equals("messages")) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			sendBroadcast(i);
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			// Only raises the cancel flag on the current request; no result is expected
			// afterwards.
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if (request != null)
						request.cancelRequest = true;
				}
			});
			
			break;
		case DIALOG_PAGE:
			// Clamps the chosen page to 1..numPages before loading, e.g. with 5 pages an entry of
			// 9 loads page 5 and an entry of 0 loads page 1.
			dialog = new PagerDialog(this, numPages,
					new PagerDialog.OnChangePageListener() {
						public void changePage(int p) {
							if (p < 1)
								p = 1;
							if (p > numPages)
								p = numPages;
							currentPage = p;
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

	/**
	 * The login item reads "logout" while logged in, and starting a conversation is offered only
	 * to a logged-in user.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem tmpMenu = menu.findItem(R.id.login);
		if (tmpMenu != null) {
			if (DataManager.getInstance(mainApp).getLoggedIn())
				tmpMenu.setTitle(getString(R.string.logout));
			else
				tmpMenu.setTitle(getString(R.string.login));
		}
		tmpMenu = menu.findItem(R.id.startconversation);
		tmpMenu.setVisible(DataManager.getInstance(mainApp).getLoggedIn());
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.conversationscontext, menu);
	    
	    menu.setHeaderTitle(R.string.Conversations);
	}
	
	/**
	 * Sends leave_conversation for the given id; on XenForo boards allow=true sends delete_type
	 * "delete" and false sends "delete_ignore". Only a success reply triggers a reload.
	 */
	private void executeLeaveConversation(boolean allow, int conversationID) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case HttpConnection.DID_SUCCEED:
                    doRefresh();
                    break;
                }
            }
        };
        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "leave_conversation");
        request.addParam("conversationid", String.valueOf(conversationID));
        if (mainApp.isXEN())
            request.addParam("delete_type", allow ? "delete" : "delete_ignore");
        
        request.post(mainApp.getForumData().get("forumURL")
                + "/forumrunner/request.php");
    }
	
	/**
	 * XenForo asks first: the accept button leaves with allow=true, the remove-forever button with
	 * false, and cancel does nothing. IPB leaves at once with allow=true; on other board types
	 * nothing is sent.
	 */
	private void doLeaveConversation(Thread conversation) {
	    final int conversationID = conversation.threadID;
	    
	    if (mainApp.isXEN())
	        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.leaveconversationconfirm))
            .setPositiveButton(R.string.acceptmessages,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            executeLeaveConversation(true, conversationID);
                        }
                    })
            .setNeutralButton(R.string.removeforever,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            executeLeaveConversation(false, conversationID);
                        }
                    })
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Do nothing; it's just cancel
                        }
            })
            .show();
	    else if (mainApp.isIPB())
	        executeLeaveConversation(true, conversationID);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    // The context-menu position indexes the adapter directly, the same index space as its
	    // rows.
	    Thread conversation = (Thread)adapter.getItem(info.position);
	    
	    boolean handled;
	    switch (item.getItemId()) {
	    case R.id.leaveconversation:
	        doLeaveConversation(conversation);
	        handled = true;
	        break;
	    default:
	        handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.login:
			// Removing first makes showDialog build a new LoginDialog instead of reusing the
			// cached one.
			removeDialog(DIALOG_LOGIN);
			showDialog(DIALOG_LOGIN);
			break;
		case R.id.refresh:
			doRefresh();
			break;
		case R.id.startconversation:
			doStartConversation();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the returned intent carries success=true; the request code is not
		// checked.
		if (data != null && data.getBooleanExtra("success", false)) {
			doRefresh();
		}
	}

	private void doRefresh() {
		updatePage(false);
	}

	/**
	 * A new adapter drops all earlier rows. When restored, the cached rows and page counts are
	 * copied in and no request is made; otherwise doLoad fetches the page.
	 */
	private void updatePage(boolean restored) {
		adapter = new SubscribedAdapter(this, null);
		if (restored) {
			for (Object o : dataCache) {
				adapter.add(o);
			}
			adapter.currentPage = currentPage;
			adapter.numPages = numPages;
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		// No empty view while loading; processResponse attaches the "no conversations" view once a
		// reply arrives.
		list.setEmptyView(null);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				ListView list = (ListView) a;
				ConversationActivity activity = (ConversationActivity) list
						.getContext();

				Thread cThread = (Thread) list.getAdapter().getItem(position);
				// Opening a conversation that has new posts marks the list for reload in onResume.
				if (cThread.hasNewPosts)
				    refreshOnRestore = true;

				Intent viewThread = new Intent(activity,
						ThreadViewActivity.class);
				viewThread.putExtra("threadID", cThread.threadID);
				viewThread.putExtra("threadTitle", cThread.threadTitle);
				// Type 4 tells ThreadViewActivity the id is a conversation id.
				viewThread
						.putExtra("threadType", 4);
				activity.startActivity(viewThread);
			}
		});

		if (!restored) {
			doLoad();
		}
	}

	private void doStartConversation() {
		// Limited builds show the unregistered prompt. Otherwise the editor opens as type 5
		// without attachments, and its result returns through onActivityResult.
		if (Branding.IS_LIMITED)
			mainApp.unregisteredPrompt(this, true);
		else {
			Intent startConversation = new Intent(this, EditorActivity.class);
			startConversation.putExtra("canAttach", false);
			startConversation.putExtra("editorType", 5);
			startActivityForResult(startConversation, 2);
		}
	}

	private void doLoad() {
		// The loading dialog is dismissed at the end of processResponse.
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
		request.addParam("cmd", "get_conversations");
		request.addParam("page", Integer.toString(currentPage));
		// Page size and preview type come from settings, defaulting to "10" and "2"; the same page
		// size is used to compute numPages.
		request.addParam("perpage",
				ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
		request.addParam("previewtype",
				ForumRunnerApplication.settings.getString("previewType", "2"));
		request.post(mainApp.getForumData().get("forumURL")
				+ "/forumrunner/request.php");
	}

	public void processResponse(final String response) {
		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.noconversations));
		// Context menus are registered only once a reply has been shown.
		registerForContextMenu(list);

		// Both lists are cleared together so they stay in step even if parsing fails partway.
		adapter.removeAll();
		dataCache.clear();

		try {
			JSONObject objResponse = new JSONObject(response);
			// Notification counts are stored only for a logged-in user, with 0 when a key is
			// absent.
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				DataManager.getInstance(mainApp).setPmCount(String.valueOf(objResponse
						.optInt("pm_notices", 0)));
				DataManager.getInstance(mainApp).setSubCount(String.valueOf(objResponse
						.optInt("sub_notices", 0)));
			}
			if (objResponse.getBoolean("success")) {
				totalConvs = objResponse.getJSONObject("data").optInt(
						"total_conversations");
				// Pages are the total divided by the page size and rounded up, e.g. 23
				// conversations at 10 per page gives ceil(2.3) = 3.
				numPages = (int) Math
						.ceil(totalConvs
								* 1.0
								/ (Integer.valueOf(
										ForumRunnerApplication.settings.getString(
												"itemsPerPage", "10"))
										.intValue() * 1.0));
				adapter.currentPage = currentPage;
				adapter.numPages = numPages;

				// Pager rows appear only with more than one page: one before the list with textTop
				// false, one after it with textTop true.
				if (numPages > 1) {
					Pager newPager = new Pager();
					newPager.textTop = false;
					adapter.addPager(newPager);
					dataCache.add(newPager);
				}
				if (objResponse.getJSONObject("data").has("conversations")) {
					JSONArray threads = objResponse.getJSONObject("data")
							.getJSONArray("conversations");
					for (int ii = 0; ii < threads.length(); ++ii) {
						Thread newThread = processObject(threads
								.getJSONObject(ii));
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
			} else {
				(new AlertDialog.Builder(this))
						.setTitle(getString(R.string.error))
						.setPositiveButton(R.string.ok, null)
						.setMessage(objResponse.getString("message")).show();
			}

		} catch (Exception e) {
		    // The failing URL and the raw response are attached to a silent crash report before
		    // the user sees a parse error.
		    ErrorReporter.getInstance().addCustomData(
		            "REQUEST_URL",
		            mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
		    ErrorReporter.getInstance().addCustomData("BADJSON", response);
		    ErrorReporter.getInstance().handleSilentException(e);
		    
			(new AlertDialog.Builder(this))
					.setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}

		// Returns the list to the top after each load.
		list.setSelection(0);

		// dismissDialog throws when the dialog was never shown, so the exception is caught and
		// printed.
		try {
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps one conversation object onto a Thread. Missing keys give an id of 0, empty strings, or
	 * "0" for the message count, and announcement is set only when the value is exactly 1. Any
	 * exception is printed and the partly filled Thread is still returned.
	 */
	public Thread processObject(JSONObject obj) {
		Thread newThread = new Thread();
		try {
			if (obj.has("avatarurl"))
				newThread.threadAvatar = obj.getString("avatarurl");
			newThread.hasNewPosts = ForumRunnerApplication.possibleBoolean(obj.opt("new_posts"));
			if (obj.optInt("announcement", 0) == 1)
				newThread.isAnnouncement = true;
			newThread.threadID = obj.optInt("conversation_id");
			newThread.threadPoster = obj.optString("username");
			newThread.threadDate = obj.optString("lastmessagetime");
			newThread.threadTitle = obj.optString("title");
			newThread.threadSummary = obj.optString("preview");
			newThread.threadPosts = obj.optString("total_messages", "0");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newThread;
	}

	/**
	 * Buttons 0 to 3 go to the first, previous, next and last page, and 4 opens the page dialog.
	 * The page reloads only if it actually changed, e.g. "next" on page 3 of 3 does nothing.
	 */
	public void onPagerClicked(int button) {
		boolean changed = false;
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
			showDialog(DIALOG_PAGE);
			break;
		}
		if (changed)
			doLoad();
	}
}
