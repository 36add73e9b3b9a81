/*
 * Displays a thread's poll, lets the user vote, and refreshes the results. On a fresh start doLoad
 * posts a get_poll request; on recreation the saved fields are read from the Bundle and the page
 * is redrawn with no network call. Both the load request and the vote button's vote_poll request
 * use an HttpConnection whose Handler passes successful replies to processResponse. A successful
 * load fills the fields and a new PollGraph, then updatePage rebuilds the views; a vote always
 * triggers a fresh load. The request field is shared with the loading dialog's cancel listener,
 * and when any votes exist, a WebView gets a JavaScript bridge built over the same PollGraph.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.PollGraph;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class PollActivity extends Activity {
	private static final int TYPE_GET_VOTE = 0;
	private static final int TYPE_VOTE = 1;
	private static final int DIALOG_LOADING = 1;
	/**
	 * Rows of red, green and blue values used to tint option rows; getOptionColor wraps the index,
	 * so a poll with more than 15 options reuses the rows from the start.
	 */
	static int colorLookupTable[][] = {{237, 194, 64},
		  {175, 216, 248},
		  {203, 75, 75},
		  {77, 167, 77},
		  {148, 64, 237},
		  {189, 155, 51},
		  {140, 172, 198},
		  {162, 60, 60},
		  {61, 133, 61},
		  {118, 51, 189},
		  {255, 232, 76},
		  {210, 255, 255},
		  {243, 90, 90},
		  {92, 200, 92},
		  {177, 76, 255}};
	/**
	 * True renders options as checkboxes that allow several choices; false renders them as radio
	 * buttons in the RadioGroup.
	 */
	private boolean multiple;
	/**
	 * Controls whether the button bar is shown and whether the option widgets are enabled.
	 */
	private boolean canVote;
	private String pollTitle;
	private String pollStatus;
	/**
	 * Holds parallel lists (titles, votes, percent, voted) indexed by option position; it is
	 * Serializable so it survives activity recreation.
	 */
	private PollGraph pollGraph;
	/**
	 * Zero hides the chart WebView and leaves the option rows uncoloured.
	 */
	private int totalCount;
	private int threadID;
	private int screenWidth;
	/**
	 * The most recent request, so the loading dialog's cancel listener can flag it.
	 */
	private HttpConnection request;
	private ForumRunnerApplication mainApp;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();
		screenWidth = getWindowManager()
			.getDefaultDisplay()
			.getWidth();
		setContentView(R.layout.pollview);
		// Restoring all poll fields here lets updatePage redraw without asking the server again,
		// for example after a rotation.
		if (savedInstanceState != null) {
			pollGraph = (PollGraph) savedInstanceState.getSerializable("pollGraph");
			pollTitle = savedInstanceState.getString("pollTitle");
			threadID = savedInstanceState.getInt("threadID");
			canVote = savedInstanceState.getBoolean("canVote", false);
			totalCount = savedInstanceState.getInt("totalCount");
			multiple = savedInstanceState.getBoolean("multiple", false);
			pollStatus = savedInstanceState.getString("pollStatus");
			updatePage();
		} else {
			pollTitle = getIntent().getStringExtra("pollTitle");
			// Falls back to -1 when the intent carries no threadID; that value is still sent to
			// the server.
			threadID = getIntent().getIntExtra("threadID", -1);
			doLoad();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle s) {
		s.putString("pollTitle", pollTitle);
		s.putInt("threadID", threadID);
		s.putBoolean("canVote", canVote);
		s.putBoolean("multiple", multiple);
		s.putString("pollStatus", pollStatus);
		s.putInt("totalCount", totalCount);
		s.putSerializable("pollGraph", pollGraph);
		
		super.onSaveInstanceState(s);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    ProgressDialog dialog;
	    switch(id) {
	    case DIALOG_LOADING:
	        dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.loading));
	        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				// Only sets the connection's cancelRequest flag; what the connection does with it
				// is up to HttpConnection.
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						request.cancelRequest = true;
					}
				}
	        });
	        return dialog;
	    default:
	        return null;
	    }
	}
	
	/**
	 * Rebuilds the whole screen from the fields and can run repeatedly, because it clears the
	 * previously added option widgets before adding new ones.
	 */
	void updatePage() {
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container))
				.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
		
		if (pollTitle != null && pollTitle.length() > 0) {
			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
			
			final TextView title = (TextView) findViewById(R.id.title_left);
			title.setText(pollTitle);
		} else {
			((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.GONE);
		}
		
		WebView webView = (WebView) findViewById(R.id.webview);
		if (totalCount == 0) {
			webView.setVisibility(View.GONE);
		} else {
			webView.setVisibility(View.VISIBLE);
			VoteHandlerClass voteHandler = new VoteHandlerClass(webView, pollGraph);
			webView.getSettings().setJavaScriptEnabled(true);
			// Exposes a VoteHandlerClass built over the current pollGraph to the page's JavaScript
			// under the name voteHandler.
			webView.addJavascriptInterface(voteHandler, "voteHandler");
			webView.loadUrl("file:///android_asset/html/poll.html");
		}
		
		((LinearLayout) findViewById(R.id.buttonbar)).setVisibility( (canVote) ? View.VISIBLE : View.GONE);
		
		TextView pollStatusView = (TextView) findViewById(R.id.pollstatus);
		if (pollStatus != null && pollStatus.length() > 0) {
			pollStatusView.setVisibility(View.VISIBLE);
			pollStatusView.setText(pollStatus);
		} else {
			pollStatusView.setVisibility(View.GONE);
		}
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.radiogroup);
		// Clears the old radio buttons so redrawing after a vote does not duplicate them.
		rg.removeAllViews();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.options);
		// Keeps the first child of the options layout and removes the rest, which are the
		// checkboxes from the previous draw; with 4 children, indices 1 to 3 are removed.
		layout.removeViews(1, layout.getChildCount() - 1);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if (multiple) {
			rg.setVisibility(View.GONE);
			// The null check keeps the loop from running when no poll data has been loaded, for
			// example after a failed parse.
			for (int i = 0; pollGraph != null && i < pollGraph.titles.size(); i++) {
				CheckBox cb = new CheckBox(PollActivity.this);
				cb.setText(pollGraph.titles.get(i) + " (" + 
						pollGraph.votes.get(i) + " votes - " + 
						pollGraph.percent.get(i) + "%)");
				if (totalCount > 0) {
					cb.setBackgroundColor(getOptionColor(i));
				}
				cb.setEnabled(canVote);
				cb.setChecked(pollGraph.voted.get(i));
				// The tag is the 1-based option number sent to the server, so the option at index
				// 0 is submitted as 1.
				cb.setTag(new Integer(i + 1));		
				
				layout.addView(cb, lp);
			}
		} else {
			rg.setVisibility(View.VISIBLE);
			for (int i = 0; pollGraph != null && i < pollGraph.titles.size(); i++) {
				RadioButton rb = new RadioButton(this);
				rb.setText(pollGraph.titles.get(i) + " (" + 
						pollGraph.votes.get(i) + " votes - " + 
						pollGraph.percent.get(i) + "%)");
				if (totalCount > 0) {
					rb.setBackgroundColor(getOptionColor(i));
				}
				rb.setEnabled(canVote);
				rb.setChecked(pollGraph.voted.get(i));
				rb.setTag(new Integer(i + 1));
				
				rg.addView(rb, lp);
			}
		}
		
		((Button) findViewById(R.id.vote_button)).setOnClickListener(new Button.OnClickListener() {
			
			// Collects the tags of the checked widgets, joins them with commas and posts
			// vote_poll; checking options 1 and 3 sends "1,3", and checking none sends an empty
			// string.
			public void onClick(View v) {
				int i;
				ArrayList<Number> options = new ArrayList<Number>();
				if (multiple) {
					final LinearLayout layout = (LinearLayout) findViewById(R.id.options);
					for (i = 0; i < layout.getChildCount(); i++) {
						// The RadioGroup is itself a child of the options layout, so it is
						// skipped; every other child is cast to CheckBox.
						if (layout.getChildAt(i).getId() == R.id.radiogroup) {
							continue;
						}
						CheckBox cb = (CheckBox) layout.getChildAt(i);
						if (cb.isChecked()) {
							options.add((Integer) cb.getTag());
						}
					}
				} else {
					final RadioGroup rg = (RadioGroup) findViewById(R.id.radiogroup);
					for (i = 0; i < rg.getChildCount(); i++) {
						RadioButton rb = (RadioButton) rg.getChildAt(i);
						if (rb.isChecked()) {
							options.add((Integer) rb.getTag());
						}
					}
				}
				String optionsString = "";
				for (i = 0; i < options.size(); i++) {
					if (i != 0) {
						optionsString += ",";
					}
					optionsString += options.get(i).toString();
				}
				showDialog(DIALOG_LOADING);
				
				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						// Only DID_SUCCEED is acted on; other message types are ignored.
						switch (message.what) {
						case HttpConnection.DID_SUCCEED:
							// TYPE_VOTE tells processResponse to reload the poll instead of
							// redrawing from the current fields.
							processResponse((String)message.obj, TYPE_VOTE);
						break;
						}
					}
				};
				request = new HttpConnection(handler, mainApp.cookieStore);
				request.addParam("cmd", "vote_poll");
				request.addParam("threadid", Integer.toString(threadID));
				request.addParam("options", optionsString);				
				request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			}

		});
	}
	
	/**
	 * Wraps the option index into the table, so i = 16 gives 16 % 15 = 1 and uses the second row.
	 */
	private int getOptionColor(int i) {
		int red = colorLookupTable[i % colorLookupTable.length][0];
		int green = colorLookupTable[i % colorLookupTable.length][1];
		int blue = colorLookupTable[i % colorLookupTable.length][2];
		return Color.rgb(red, green, blue);
	}

	private void doLoad() {
		showDialog(DIALOG_LOADING);

		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String)message.obj, TYPE_GET_VOTE);
				break;
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "get_poll");
		request.addParam("threadid", Integer.toString(threadID));
		// The reply reaches processResponse with TYPE_GET_VOTE through the handler above.
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	/**
	 * Only a successful TYPE_GET_VOTE reply updates the fields; a successful vote reply is not
	 * read. An unsuccessful reply shows the server's message, and any parse failure is sent to
	 * ACRA as a silent exception along with the request URL and the raw response.
	 */
	public void processResponse(String response, int type) {
		try {
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success")) {				
				switch(type) {
				case TYPE_GET_VOTE:
					JSONObject pollData = json.getJSONObject("data");
					canVote = pollData.optBoolean("canvote", false);
					multiple = pollData.optBoolean("multiple", false);
					totalCount = pollData.getInt("total");
					pollTitle = pollData.getString("title");
					pollStatus = pollData.getString("pollstatus");
					// A fresh PollGraph replaces the old one, so the lists never mix results from
					// two loads.
					pollGraph = new PollGraph();
					JSONArray options = pollData.getJSONArray("options");
					for (int i = 0; i < options.length(); i++) {
						// Votes and percentages are stored as strings; loadGraph parses the votes
						// back into integers.
						pollGraph.votes.add(Integer.toString(options.getJSONObject(i)
								.getInt("votes")));
						pollGraph.percent.add(Integer.toString(options.getJSONObject(i)
								.getInt("percent")));
						pollGraph.titles.add(options.getJSONObject(i)
								.getString("title"));
						pollGraph.voted.add(options.getJSONObject(i)
								.optBoolean("voted", false));
					}
					break;
				}
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error))
						.setPositiveButton(R.string.ok, null)
						.setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			new AlertDialog.Builder(this).setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}

		try {
			// dismissDialog throws if the dialog was never shown, so the failure is caught and
			// only logged.
			dismissDialog(DIALOG_LOADING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a vote the poll is fetched again; after a load, whether it succeeded or not, the
		// page is redrawn from the fields.
		if (type == TYPE_VOTE) {
			doLoad();
		} else {
			updatePage();
		}
	}
	
	/**
	 * Bridge object for the WebView. loadGraph turns the votes and titles into a JSON array of
	 * objects with data and label keys and passes it to the page's gotGraph function; votes "3"
	 * and "5" for titles A and B give objects with data 3, label A and data 5, label B.
	 */
	private class VoteHandlerClass {
		private WebView pollView;
		private PollGraph pollGraph;
		public VoteHandlerClass(WebView pollView, PollGraph pollGraph) {
			this.pollView = pollView;
			this.pollGraph = pollGraph;
		}
		
		public void loadGraph() {
			JSONArray arr = new JSONArray();
			int i;
			try {
				for (i = 0; i < pollGraph.votes.size(); i++) {
					JSONObject result = new JSONObject();
					
					result.put("data", Integer.valueOf(pollGraph.votes.get(i)));
					result.put("label", pollGraph.titles.get(i));
		
					arr.put(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even if building the array failed part way, passing whatever entries were
			// already added.
			pollView.loadUrl("javascript:gotGraph(" + arr.toString() + ")");
		}
	}
}
