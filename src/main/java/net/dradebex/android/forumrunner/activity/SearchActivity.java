/*
 * Builds a search form from text fields, checkboxes and five spinners whose labels come from
 * string resources. On Search it requires keywords or a user name, turns each spinner's selected
 * position into a form value through the parallel arrays below, and starts ForumBrowserActivity in
 * search-results mode with a Search object holding the criteria. Reset puts every control back to
 * its first or empty state. When the activity is not on the first tab, Back asks for tab 0 by
 * broadcast instead of closing the activity.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

public class SearchActivity extends Activity {
	/**
	 * Each array is parallel to one spinner's labels in onCreate: position i of the spinner sends
	 * element i. For example, "one week ago" is position 3 of postsdate and sends "7". Each array
	 * must keep the same length and order as its labels.
	 */
	private static final String[] SEARCH_DATES = { "0", "lastvisit", "1", "7", "14", "30", "90", "180", "365" };
	private static final String[] BEFORE_AFTER = { "after", "before" };
	private static final String[] SORT_BY = { "lastpost", "relevance", "replycount", "views", "dateline" };
	private static final String[] SORT_ORDER = { "descending", "ascending" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		fillSpinner(R.id.postsdate, new int[] { R.string.anydate, R.string.yourlastvisit, R.string.yesterday,
				R.string.oneweekago, R.string.twoweeksago, R.string.onemonthago, R.string.threemonthsago,
				R.string.sixmonthsago, R.string.oneyearago });
		fillSpinner(R.id.beforeafter, new int[] { R.string.andnewer, R.string.andolder });
		fillSpinner(R.id.showposts, new int[] { R.string.Threads, R.string.Posts });
		fillSpinner(R.id.sortresultsby, new int[] { R.string.lastpostingdate, R.string.relevancy,
				R.string.numberofreplies, R.string.numberofviews, R.string.threadstartdate });
		fillSpinner(R.id.sortorder, new int[] { R.string.indescendingorder, R.string.inascendingorder });

		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
		findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doReset();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// CURRENT_TAB_IDX is static tab state. On any tab but the first, Back broadcasts
		// B_GOTO_TAB with tab 0 and returns true, which consumes the key so the activity is not
		// finished.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (ScrollableTabActivity.CURRENT_TAB_IDX != 0)) {
			Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
			i.putExtra("tab", 0);
			this.sendBroadcast(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Labels are turned into strings in array order, so a spinner position equals the index into
	 * both the label array and its matching value array.
	 */
	private void fillSpinner(int id, int[] labels) {
		String[] items = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			items[i] = getString(labels[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(id)).setAdapter(adapter);
	}

	private int selected(int id) {
		return ((Spinner) findViewById(id)).getSelectedItemPosition();
	}

	private void doSearch() {
		String query = ((EditText) findViewById(R.id.keywords)).getText().toString().trim();
		String user = ((EditText) findViewById(R.id.searchuser)).getText().toString().trim();
		// Both fields are trimmed first, so input that is only spaces counts as empty. When both
		// are empty, an error dialog is shown and nothing is sent.
		if (query.length() == 0 && user.length() == 0) {
			(new AlertDialog.Builder(this)).setTitle(getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.badsearch)).show();
			return;
		}

		// Search form: cmd=search with query, titleonly, searchuser, starteronly, searchdate, beforeafter, showposts, sortby, sortorder.
		Search search = new Search();
		search.criteria.put("cmd", "search");
		// query and searchuser are added only when they are non-empty, while every other key is
		// always sent.
		if (query.length() > 0)
			search.criteria.put("query", query);
		// A checkbox is sent as "1" when checked and "0" when not.
		search.criteria.put("titleonly", ((CheckBox) findViewById(R.id.titleonly)).isChecked() ? "1" : "0");
		if (user.length() > 0)
			search.criteria.put("searchuser", user);
		search.criteria.put("starteronly", ((CheckBox) findViewById(R.id.starteronly)).isChecked() ? "1" : "0");
		search.criteria.put("searchdate", SEARCH_DATES[selected(R.id.postsdate)]);
		search.criteria.put("beforeafter", BEFORE_AFTER[selected(R.id.beforeafter)]);
		// showposts sends the position itself, so Threads is "0" and Posts is "1". No value array
		// is involved.
		search.criteria.put("showposts", String.valueOf(selected(R.id.showposts)));
		search.criteria.put("sortby", SORT_BY[selected(R.id.sortresultsby)]);
		search.criteria.put("sortorder", SORT_ORDER[selected(R.id.sortorder)]);

		Intent i = new Intent(this, ForumBrowserActivity.class);
		i.putExtra("pageType", ForumBrowserActivity.PAGETYPE_SEARCHRESULTS);
		// The whole Search object, with its criteria map, travels as an Intent extra.
		i.putExtra("searchCriteria", search);
		i.putExtra("forumName", getString(R.string.searchresults));
		startActivity(i);
	}

	/**
	 * Selection 0 of every spinner is its first label: any date, and newer, threads, last posting
	 * date, descending order.
	 */
	private void doReset() {
		((EditText) findViewById(R.id.keywords)).setText("");
		((CheckBox) findViewById(R.id.titleonly)).setChecked(false);
		((EditText) findViewById(R.id.searchuser)).setText("");
		((CheckBox) findViewById(R.id.starteronly)).setChecked(false);
		((Spinner) findViewById(R.id.postsdate)).setSelection(0);
		((Spinner) findViewById(R.id.beforeafter)).setSelection(0);
		((Spinner) findViewById(R.id.showposts)).setSelection(0);
		((Spinner) findViewById(R.id.sortresultsby)).setSelection(0);
		((Spinner) findViewById(R.id.sortorder)).setSelection(0);
	}

}
