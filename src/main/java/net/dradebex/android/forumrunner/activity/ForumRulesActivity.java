/*
 * Shows forum rules HTML in a web view under a title bar tinted with the forum's stored header
 * color, if any. The HTML comes from the launching intent's rules extra on first creation, or from
 * the saved bundle after recreation, and is saved again in onSaveInstanceState.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

public class ForumRulesActivity extends Activity {
	private static volatile ForumRunnerApplication mainApp;
	private String rules;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        
        mainApp = (ForumRunnerApplication) getApplicationContext();
        
        setContentView(R.layout.forumrules);
        
        if(savedInstanceState != null) {
            rules = savedInstanceState.getString("rules");
        } else {
            rules = getIntent().getStringExtra("rules");
        }

        // Color.parseColor throws on a malformed value, so only a stored non-null color is
        // applied.
        if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
		    ((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}
        
        WebView webview = (WebView) findViewById(R.id.webview);
        // With a null base URL, relative links in the rules have no page address to resolve
        // against.
        webview.loadDataWithBaseURL(null, rules, "text/html", "utf-8", null);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle s) {
        s.putString("rules", rules);
        
        super.onSaveInstanceState(s);
    }
}
