/*
 * Builds the app's home screen: a list of menu entries, each tagged with one of the MAIN_* codes,
 * whose click handler switches on that code to start another activity, open search or show the
 * upgrade prompt. onCreate checks push support, handles a launch that came from a notification,
 * registers for push on a fresh start, then fills the list and shows the package version. Both
 * onCreate and onNewIntent pass the launching intent to handleIntent, which turns a search action
 * into a category-browser launch and otherwise may jump straight to favorites. The static mainApp
 * is set in onCreate before the click handler or any other method uses it.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ForumRunnerAdapter;
import net.dradebex.android.forumrunner.data.MainMenu;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

public class ForumRunnerActivity extends Activity {
    private ForumRunnerAdapter adapter;
	private static volatile ForumRunnerApplication mainApp;
	
    /**
     * Type codes stored in MainMenu.type and switched on in the click handler. MAIN_NEW_ARRIVALS
     * (2) and MAIN_SEARCH (3) are also sent as the "listType" extra, so CategoryBrowserActivity
     * receives the same numbers.
     */
    public static final int MAIN_BROWSER = 1;
    public static final int MAIN_NEW_ARRIVALS = 2;
    public static final int MAIN_SEARCH = 3;
    public static final int MAIN_FAVORITES = 4;
    public static final int MAIN_SUPPORT = 5;
    public static final int MAIN_NOTIFICATION = 6;
    public static final int MAIN_UPGRADE = 7;
    public static final int MAIN_SETTINGS = 8;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate and setContentView so the chosen theme is in effect when the
    	// layout is inflated.
    	setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        
        boolean usePush = true;
        
        // Either check throws when the device or manifest can't support push; any exception only
        // turns off registration below instead of stopping startup.
        try {
        	GCMRegistrar.checkDevice(this);
        	GCMRegistrar.checkManifest(this);
        } catch (Exception ex) {
        	usePush = false;
        }
        
        mainApp = (ForumRunnerApplication)getApplicationContext();
        
        // forumID defaults to 0 when absent, and 0 or an id with no stored forum row skips this
        // block. If another forum is current (id > 0 and different), the activity finishes and
        // returns before building the menu. If none is current (0), that forum is launched and
        // setup continues. If the same forum is already current, nothing is launched.
        if (this.getIntent().getBooleanExtra("fromNotification", false)) {
        	int forumID = this.getIntent().getIntExtra("forumID", 0);
        	if (forumID > 0 && 
        		ForumRunnerActivity.mainApp.db.getForumData(forumID).get("forumID") != null) {
        		if (DataManager.getInstance(mainApp).getCurrentForumID() > 0 &&
        			DataManager.getInstance(mainApp).getCurrentForumID() != forumID) {
        			// a different forum is already open
        			this.finish();
        			return;
        		} else if (DataManager.getInstance(mainApp).getCurrentForumID() == 0) {
        			// no forum open yet, launch the one from the notification
        			Intent i = new Intent(Branding.INTENT_LAUNCHFORUM);
        			i.putExtra("forumID", forumID);
        			i.putExtra("fromNotification", true);
                    this.startActivity(i);
        		}
        	}
        }
        
        // A null savedInstanceState means a fresh start rather than a recreation, so registration
        // and clearData don't repeat on rotation; skipped when branding hides push or the checks
        // above failed.
        if (savedInstanceState == null && Branding.options.get("FR_HIDE_PUSH_NOTIFICATIONS") == null 
        		&& usePush) {
        	GCMRegistrar.register(ForumRunnerActivity.this, "YOUR_GCM_SENDER_ID");
        	DataManager.getInstance(mainApp).clearData();
        }
      
        setContentView(R.layout.main);
        adapter = new ForumRunnerAdapter(this);
        
        // Adds set the display order: favorites, browser, new arrivals, search, settings, support,
        // then upgrade only for builds that are both free and limited.
        MainMenu favorites = new MainMenu();
        favorites.menu = getString(R.string.Favorites);
        favorites.iconResourceID = R.drawable.favorites;
        favorites.type = MAIN_FAVORITES;
        adapter.add(favorites);
        
        MainMenu browser = new MainMenu();
        browser.iconResourceID = R.drawable.cabinet;
        browser.menu = getString(R.string.forumbrowser);
        browser.type = MAIN_BROWSER;
        adapter.add(browser);
        
        MainMenu newArrivals = new MainMenu();
        newArrivals.menu = getString(R.string.newarrivals);
        newArrivals.iconResourceID = R.drawable.newarrival;
        newArrivals.type = MAIN_NEW_ARRIVALS;
        adapter.add(newArrivals);
        
        MainMenu search = new MainMenu();
        search.menu = getString(R.string.searchforumsmain);
        search.iconResourceID = R.drawable.search;
        search.type = MAIN_SEARCH;
        adapter.add(search);
        
       	MainMenu settings = new MainMenu();
       	settings.menu = getString(R.string.settings);
       	settings.iconResourceID = R.drawable.mainsettings;
       	settings.type = MAIN_SETTINGS;
       	adapter.add(settings);
       	
       	MainMenu support = new MainMenu();
       	support.iconResourceID = R.drawable.support;
       	support.menu = getString(R.string.support);
       	support.type = MAIN_SUPPORT;
       	adapter.add(support);
       	
       	if (Branding.IS_FREE && Branding.IS_LIMITED) {
           	MainMenu full = new MainMenu();
           	full.iconResourceID = R.drawable.fr_full;
           	full.menu = getString(R.string.getfullversion);
           	full.type = MAIN_UPGRADE;
           	adapter.add(full);
        }
       	
       	ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listview = (ListView)parent;
				// The list's context is this activity; it serves as the source of the intents
				// below.
				ForumRunnerActivity tmp = (ForumRunnerActivity)listview.getContext();
				
				// The action is chosen by the entry's type, not its position, so reordering or
				// removing the adds above doesn't change what each entry does.
				MainMenu menu = (MainMenu)adapter.getItem(position);
				switch(menu.type) {
					case ForumRunnerActivity.MAIN_FAVORITES:
						Intent i = new Intent(tmp, FavoritesBrowserActivity.class);
						startActivity(i);
						break;
					case ForumRunnerActivity.MAIN_SUPPORT:
						i = new Intent(tmp, ForumActivity.class);
						// Support opens forum 1 directly, recording it as the current forum in
						// DataManager before ForumActivity starts.
						DataManager.getInstance(mainApp).setCurrentForumID(1);
						i.putExtra("forumID", 1);
						i.putExtra("forumName", "Forum Runner Support");
						startActivity(i);
					break;
					case ForumRunnerActivity.MAIN_BROWSER:
						i = new Intent(tmp, CategoryBrowserActivity.class);
						i.putExtra("categoryName", getString(R.string.categories));
						startActivity(i);
						break;
						
					case ForumRunnerActivity.MAIN_SETTINGS:
						i = new Intent(tmp, ForumRunnerSettingsActivity.class);
						startActivity(i);
						break;
						
					case ForumRunnerActivity.MAIN_NEW_ARRIVALS:
						i = new Intent(tmp, CategoryBrowserActivity.class);
						
						i.putExtra("categoryName", getString(R.string.newarrivals));
						i.putExtra("listType", ForumRunnerActivity.MAIN_NEW_ARRIVALS);
						startActivity(i);
						break;
						
					case ForumRunnerActivity.MAIN_SEARCH:
						// Shows the search UI; a query delivered back here as ACTION_SEARCH is
						// handled by handleIntent.
						ForumRunnerActivity.this.onSearchRequested();
						break;
						
					case ForumRunnerActivity.MAIN_UPGRADE:
						mainApp.unregisteredPrompt(tmp, false);
						break;
						
					
					// Unknown types fall back to the same category browser as MAIN_BROWSER; no
					// break is needed as this is the last case.
					default:
						i = new Intent(tmp, CategoryBrowserActivity.class);
						i.putExtra("categoryName", getString(R.string.categories));
						startActivity(i);
						
				}
			}
        });
        
        // A failed lookup is only logged, leaving the version view with its layout text.
        try {
			PackageInfo pInfo = mainApp.getPackageManager().getPackageInfo(mainApp.getPackageName(), 0);
			TextView versionText = (TextView)findViewById(R.id.version);
			// MessageFormat substitutes versionName for the pattern's first placeholder.
			versionText.setText(MessageFormat.format(getString(R.string.version), pInfo.versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // Runs after the layout is built, so a search intent that finishes this activity does so
        // only once setup is complete.
        handleIntent(this.getIntent());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    } 
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
    	// Replacing the stored intent makes later getIntent calls see this intent instead of the
    	// original launch.
    	this.setIntent(newIntent);
    	handleIntent(newIntent);
    }
    
    /**
     * For a search, the raw query goes to the results screen and is also formatted into its title,
     * with listType MAIN_SEARCH; finish() then removes the home screen so going back from the
     * results skips it. Any other intent opens favorites on top when "startToFavorites" is true
     * (default false), which also happens on each onNewIntent.
     */
    private void handleIntent(Intent i) {
      if (Intent.ACTION_SEARCH.equals(i.getAction())) {
    	  Intent intent = new Intent(this, CategoryBrowserActivity.class);
    	  intent.putExtra("searchQuery", i.getStringExtra(SearchManager.QUERY));
    	  intent.putExtra("categoryName", MessageFormat.format(getString(R.string.forumsearchresults), i.getStringExtra(SearchManager.QUERY)));
    	  intent.putExtra("listType", MAIN_SEARCH);
    	  startActivity(intent);
    	  finish();
      } else {
    	  if (ForumRunnerApplication.settings.getBoolean("startToFavorites", false)) {
				Intent intent = new Intent(this, FavoritesBrowserActivity.class);
				startActivity(intent);
    	  }
      }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	switch(item.getItemId()) {
	    	case R.id.search:
	    		this.onSearchRequested();
	    		break;
	    	case R.id.settings:
	    		this.startActivity(new Intent(this, ForumRunnerSettingsActivity.class));
	    		break;
	    	default:
	    		// False for unhandled ids lets the framework's default handling run.
	    		ret = false;
    	}
    	
    	return ret;
    }
}
