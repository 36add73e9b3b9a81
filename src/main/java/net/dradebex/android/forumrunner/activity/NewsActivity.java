/*
 * Shows a paged list of CMS news articles for one section, fetched from the forum's request.php
 * endpoint and added to a NewsAdapter. onCreate either restores the saved item list or starts
 * fresh, then updatePage builds the adapter. When not restoring, updatePage calls doLoad, which
 * posts a get_cms_section request whose handler passes the reply to processResponse on the UI
 * thread. processResponse appends articles and an optional load-more button to both the adapter
 * and dataCache, and dataCache is what onSaveInstanceState keeps. Refresh, section changes and
 * load-more all go through doLoad after adjusting currentPage and perPage, and the loading dialog
 * is shown before each request and dismissed once the reply is processed.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.NewsAdapter;
import net.dradebex.android.forumrunner.data.NewsArticle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends Activity {
    /**
     * Static and reassigned in every onCreate, so the handlers and dialog callbacks below reach
     * the application object through it.
     */
    private static volatile ForumRunnerApplication mainApp;
    private HttpConnection request;
    /**
     * Kept in the same order as the adapter's items, including a trailing load-more button,
     * because onLoadMoreSelected removes the last entry of both together.
     */
    private ArrayList<Object> dataCache; // To cache our list items for state restore
    /**
     * One-based page number sent as the page parameter; onLoadMoreSelected advances it and a
     * refresh temporarily resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Non-zero only while a refresh is in flight: it holds the page the user had reached so the
     * success handler can put currentPage back; zero means no refresh is pending.
     */
    private int preRestoreCurrentPage;
    /**
     * Articles per request, normally the itemsPerPage setting, but multiplied by the page count
     * during a refresh.
     */
    private int perPage;
    private static final int DIALOG_LOADING = 1;
    /**
     * CMS section sent as sectionid; 0 when the launching intent carries none, and replaced when a
     * section is picked from the menu.
     */
    private int sectionID;
    private boolean ignoreCache = false;
    /**
     * A new NewsAdapter is created on each updatePage call, so the list is rebuilt from scratch
     * each time.
     */
    NewsAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to apply to this
        // activity's views.
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        
        mainApp = (ForumRunnerApplication) this.getApplicationContext();

        boolean restored = false;

        // On restore the list contents come from the bundle and no request is made; perPage is
        // re-read from settings, not taken from the bundle.
        if (savedInstanceState != null) {
            this.dataCache = (ArrayList) savedInstanceState.getSerializable("dataCache");
            currentPage = savedInstanceState.getInt("currentPage");
            perPage = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
            sectionID = savedInstanceState.getInt("sectionID");
            restored = true;
        }
        else {
            sectionID = this.getIntent().getIntExtra("sectionID", 0); // if we have no section ID, we use 0
            currentPage = 1;
            perPage = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
            this.dataCache = new ArrayList<Object>();
        }

        setContentView(R.layout.newslist);

        // The layout must be inflated first because updatePage looks up the list view by id.
        updatePage(restored);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentPage", currentPage);
        outState.putInt("perPage", perPage);
        outState.putInt("sectionID", sectionID);
        outState.putSerializable("dataCache", dataCache);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back pressed while the current tab is not news broadcasts a switch to tab 0 and consumes
        // the key; otherwise default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !ScrollableTabActivity.CURRENT_TAB.equals("news")) {
            Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
            i.putExtra("tab", 0);
            sendBroadcast(i);
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_LOADING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.loading));
                // Cancelling only sets the running request's cancel flag; the list then shows an
                // aborted entry, which is not added to dataCache and so is not kept across a
                // restore.
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            request.cancelRequest = true;
                        }
                        TextButton button = new TextButton();
                        button.line1 = getString(R.string.aborted);
                        adapter.addTextButton(button);
                    }
                });
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                doRefresh();
                break;
            case R.id.sections:
                doSections();
                break;
            default:
                retValue = false;
                break;
        }

        return retValue;
    }
    
    /**
     * Reloads from page 1 while keeping everything already shown: with the user on page 3 and 10
     * per page, one request asks for page 1 with 30 per page, and the success handler in doLoad
     * then sets currentPage back to 3 and perPage back to the setting. Also used after a section
     * change, with the same arithmetic.
     */
    public void doRefresh() {
        preRestoreCurrentPage = currentPage;
        perPage = preRestoreCurrentPage * perPage;
        currentPage = 1;
        // updatePage builds a fresh adapter, so clearing the cache keeps the two aligned.
        dataCache.clear();
        updatePage(false);
    }
    
    private void updatePage(boolean restored) {
        adapter = new NewsAdapter(this);
        // Restoring replays the cached articles and button into the new adapter in their saved
        // order.
        if(restored) {
            for (Object obj : dataCache) {
                adapter.add(obj);
            }
        }

        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    ListView list = (ListView) parent;
                    NewsActivity activity = (NewsActivity) list.getContext();
                    // Header views take the first list positions, so their count is subtracted to
                    // get the adapter index.
                    int itemPos = position - (list.getHeaderViewsCount());
                    NewsArticle article = (NewsArticle) list.getAdapter().getItem(itemPos);
                    
                    Intent i = new Intent(activity, ThreadViewActivity.class);
                    // Only the presence of the Branding option matters here: any non-null
                    // FR_CMS_FIRST_PAGE entry opens the viewer at page 1.
                    if (Branding.options.get("FR_CMS_FIRST_PAGE") != null) {
                        i.putExtra("currentPage", 1);
                    }
                    // With FR_CMS_USE_THREADID set and a positive thread id the article opens as
                    // its forum thread; otherwise the article id goes in threadID and threadType
                    // is set to 2.
                    if ( (Branding.options.get("FR_CMS_USE_THREADID") != null) && article.threadID > 0) {
                        i.putExtra("threadID", article.threadID);
                    }
                    else {
                        i.putExtra("threadID", article.newsID);
                        i.putExtra("threadType", 2);
                    }
                    i.putExtra("threadTitle", article.newsTitle);
                    activity.startActivity(i);
                }
            }
        );
        
        // A restored list already holds its items, so only a fresh page starts a network load.
        if (!restored) {
            doLoad();
        }
    }
    
    private void doLoad() {
        // The dialog is dismissed at the end of processResponse.
        this.showDialog(DIALOG_LOADING);
        // Created on the UI thread, so processResponse runs there; only DID_SUCCEED is handled and
        // other message codes are ignored here.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED: // response received
                        // A pending refresh is finished before processResponse runs, so the page
                        // count and page label are computed with the restored currentPage and the
                        // setting's perPage.
                        if (preRestoreCurrentPage > 0) {
                            currentPage = preRestoreCurrentPage;
                            preRestoreCurrentPage = 0;
                            perPage = Integer.valueOf(ForumRunnerApplication.settings.getString("itemsPerPage", "10"));
                        }
                        processResponse((String) msg.obj);
                }
            }
        };
        // Kept in the field so the loading dialog's cancel listener can flag it.
        request = new HttpConnection(handler, ((ForumRunnerApplication) getApplicationContext()).cookieStore);
        request.addParam("cmd", "get_cms_section");
        request.addParam("sectionid", Integer.toString(sectionID));
        request.addParam("page", Integer.toString(currentPage));
        request.addParam("perpage", Integer.toString(perPage));
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    public void processResponse(String response) {
        ListView list = (ListView)this.findViewById(R.id.list);
        // The empty view is set on every reply so an empty adapter shows the no-results text.
        list.setEmptyView(this.findViewById(R.id.empty));
        ((TextView)findViewById(R.id.empty)).setText(this.getString(R.string.nonewsresults));
        
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
                    ((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
                }
                // optString returns an empty string when section_title is missing, so the title
                // bar is hidden in that case.
                String sectionTitle = json.getJSONObject("data").optString("section_title");
                if (sectionTitle != null && sectionTitle.length() > 0) {
                    ((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
                    TextView title = (TextView)findViewById(R.id.title_left);
                    title.setText(sectionTitle);
                }
                else {
                    ((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.GONE);
                }
                
                JSONArray newsArticles = json.getJSONObject("data").getJSONArray("articles");

                for (int i = 0; i < newsArticles.length(); i++) {
                    NewsArticle articleData = new NewsArticle();
                    articleData.newsID = newsArticles.getJSONObject(i).getInt("articleid");
                    // threadid is optional; optInt gives 0 when it is absent, which makes item
                    // clicks fall back to the article id.
                    articleData.threadID = newsArticles.getJSONObject(i).optInt("threadid");
                    articleData.newsTitle = newsArticles.getJSONObject(i).getString("title");
                    articleData.newsDate = newsArticles.getJSONObject(i).getString("pubdate");
                    articleData.newsSummary = newsArticles.getJSONObject(i).getString("preview");
                    // image is optional, and the thumbnail is set only when the key exists.
                    if (newsArticles.getJSONObject(i).has("image")) {
                        articleData.newsThumbnail = newsArticles.getJSONObject(i).getString("image");
                    }
                    
                    // Each article goes to both the adapter and the cache so the saved state
                    // matches the list.
                    adapter.add(articleData);
                    dataCache.add(articleData);
                }
                
                int articleCount = json.getJSONObject("data").getInt("total_articles");

                // The adapter holds every article loaded so far, so the button keeps appearing
                // until the count reaches total_articles.
                if (adapter.getCount() < articleCount) {
                    TextButton button = new TextButton();
                    // Example: 25 articles at 10 per page gives ceil(2.5) = 3 pages, so after the
                    // first load 10 < 25 and the button reads page 1 of 3.
                    int pages = (int) Math.ceil(((articleCount * 1.0) / (perPage * 1.0)));
                    button.line1 = MessageFormat.format(getString(R.string.youareonpage), currentPage, pages);
                    // Singular or plural wording is chosen by whether pages is greater than 1.
                    button.line2 = String.format("%s %s %d %s %s.", this.getString(R.string.there), (pages > 1 ? this.getString(R.string.are) : this.getString(R.string.is)), articleCount, (pages > 1 ? this.getString(R.string.articles) : this.getString(R.string.article)), this.getString(R.string.inthiscategory));
                    button.buttonText = this.getString(R.string.loadmorearticles);
                    adapter.addTextButton(button);
                    // The button is cached too so a restored list still offers it, and it stays
                    // last so onLoadMoreSelected can remove it.
                    dataCache.add(button);
                }
            }
            else {
                new AlertDialog.Builder(this)
                            .setTitle(this.getString(R.string.error))
                            .setPositiveButton(R.string.ok, null)
                            .setMessage(json.getString("message"))
                            .show();
            }
        }
        catch (Exception e) {
            // Any JSON or missing-key error lands here; the request URL and raw reply are attached
            // to a silent error report before the user sees a parse error.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);            

            new AlertDialog.Builder(this)
                        .setTitle(this.getString(R.string.error))
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(this.getString(R.string.parseerror))
                        .show();
            e.printStackTrace();
        }
        // dismissDialog throws when no dialog with that id has been shown, so that failure is only
        // logged.
        try {
            this.dismissDialog(DIALOG_LOADING);
        }
        catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Fetches the section list with get_cms_sections and shows a spinner dialog; choosing a
     * section sets sectionID and reloads through doRefresh.
     */
    private void doSections() {
        final Context activity = this;
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED: // response received
                        try {
                            // The loading dialog is dismissed before any outcome, so it is gone
                            // even when parsing fails below.
                            NewsActivity.this.dismissDialog(DIALOG_LOADING);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout sectionView = (LinearLayout) vi.inflate(R.layout.choosesection, null);
                        
                        ArrayList<String> values = new ArrayList<String>();
                        // valuesId runs parallel to values, so one spinner position indexes both.
                        final ArrayList<Integer> valuesId = new ArrayList<Integer>();
                        try {
                            JSONObject json = new JSONObject((String) msg.obj);
                            if (!json.getBoolean("success")) {
                                mainApp.showAlert(activity, getString(R.string.error), json.getString("message"));
                                // This break leaves the switch, so no chooser is built when the
                                // server reports failure; the catch below does the same for
                                // unreadable JSON.
                                break;
                            }
                            JSONArray sections = json.getJSONObject("data").getJSONArray("sections");
                            
                            for (int i = 0; i < sections.length(); i++) {
                                values.add(sections.getJSONObject(i).getString("title"));
                                valuesId.add(sections.getJSONObject(i).getInt("sectionid"));
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            mainApp.showAlert(activity, getString(R.string.error), getString(R.string.parseerror));
                            break;
                        }

                        Spinner spinner = (Spinner) sectionView.findViewById(R.id.section);
                        // This local ArrayAdapter shadows the news adapter field only inside this
                        // handler.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values.toArray(new String[values.size()]));
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        
                        alert.setTitle(R.string.choosesection);
                        alert.setInverseBackgroundForced(true);
                        alert.setView(sectionView);
                        
                        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog dialog2 = (AlertDialog) dialog;
                                Spinner spinner = (Spinner) dialog2.findViewById(R.id.section);
                                // With no selection the dialog closes and nothing changes.
                                if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION)
                                    return;
                                NewsActivity.this.sectionID = valuesId.get(spinner.getSelectedItemPosition());
                                // doRefresh clears the list and loads the new section from page 1,
                                // sized to cover as many pages as were shown before.
                                NewsActivity.this.doRefresh();
                            }
                        });
                        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Canceled.
                            }
                        });
                        alert.show();
                }
            }
        };
        
        // This uses the same DIALOG_LOADING dialog, so cancelling it also flags this request and
        // adds an aborted entry to the news list.
        this.showDialog(DIALOG_LOADING);
        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "get_cms_sections");
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }
    
    /**
     * Relies on the load-more button being the last item in both the adapter and dataCache; it is
     * removed from both, and processResponse appends a new one after the next page if more remain.
     */
    public void onLoadMoreSelected() {
        adapter.removeLast();
        dataCache.remove(dataCache.size() - 1);
        currentPage++;
        doLoad();
    }
}
