/*
 * Hosts one forum session as a tabbed screen. On a fresh start it may register for push messages,
 * then posts a login command to the forum's request endpoint with any stored credentials. The
 * reply decides whether tabs are built, a login dialog opens or an error is shown. After a
 * logged-in or guest reply it also pings a central endpoint and rebuilds the tab bar from the
 * saved or branded tab order. Login flag, forum and subforum IDs and forum name survive recreation
 * through the instance bundle, and broadcasts received while resumed can rebuild tabs, switch tab
 * or close the screen.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.text.MessageFormat;
import java.util.HashMap;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.ChecksumCRC32;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class ForumActivity extends ScrollableTabActivity {
    /**
     * Login request from doLogin, kept so that cancelling the loading dialog can set its cancel
     * flag; the ping and push-token requests use local variables, so they are not stored here.
     */
    private HttpConnection request;

    /**
     * Set once the login dialog is created; after recreation it stops onCreate from building tabs
     * while that dialog is pending.
     */
    private boolean isLoggingOn = false;
    /**
     * Read from the launching intent, with -1 when absent; forumID picks stored credentials and is
     * sent with the ping, and a subForumID above zero opens the forums tab on that subforum.
     */
    private int forumID, subForumID;
    private String forumName;
    private MessageReceiver messageReceiver;

    /**
     * Application object, assigned in onCreate; it supplies the database, cookie store and push
     * state used by every request here.
     */
    private static volatile ForumRunnerApplication mainApp;

    /**
     * Passed as processResponse's mode argument, which none of its branches read.
     */
    private static final int MODE_LOGIN = 1;

    /**
     * IDs for showDialog, dismissDialog and onCreateDialog.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_LOGIN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views created
        // afterwards.
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);

        mainApp = (ForumRunnerApplication) getApplicationContext();

        // From a notification, the forumID extra becomes the current forum only if the database
        // has a row for it; otherwise the activity finishes before login or tabs. An ID of zero or
        // less leaves the current forum unchanged.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
          int forumID = getIntent().getIntExtra("forumID", 0);
          if (forumID > 0) {
            if (mainApp.db.getForumData(forumID).get("forumID") != null) {
              DataManager.getInstance(mainApp).setCurrentForumID(forumID);
            } else {
              // Forum doesn't exist - close
              finish();
              return;
            }
          }
        }

        setDelegate(new SliderBarActivityDelegateImpl());

        // On recreation no login is sent again: saved fields are restored and tabs are rebuilt at
        // once, unless the login dialog had been opened.
        if (savedInstanceState != null) {
            isLoggingOn = savedInstanceState.getBoolean("isLoggingOn");
            forumID = savedInstanceState.getInt("forumID");
            subForumID = savedInstanceState.getInt("subForumID");
            forumName = savedInstanceState.getString("forumName");

            if(!isLoggingOn) {
                setupTabs();
            }
        } else {
            // Register with GCM
            if(Branding.IS_BRANDED && ForumRunnerApplication.settings.getBoolean("enablePushNotifications", true)) {
              boolean usePush = true;
              // checkDevice and checkManifest throw when the device or manifest cannot use the
              // messaging service; any exception just turns registration off.
              try {
                // Make sure the device and manifest support GCM
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
              } catch (java.lang.Exception e) {
                usePush = false;
              }
              // Limited builds skip registration even when both checks pass.
              if (usePush && !Branding.IS_LIMITED) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
              }
            }
            // An absent subForumID gives -1, which setupTabs treats like zero and opens the forum
            // index.
            forumID = getIntent().getIntExtra("forumID", -1);
            subForumID = getIntent().getIntExtra("subForumID", -1);
            forumName = getIntent().getStringExtra("forumName");

            doLogin();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle b) {
        // Keys must match the ones read back in onCreate.
        b.putBoolean("isLoggingOn", isLoggingOn);
        b.putInt("forumID", forumID);
        b.putInt("subForumID", subForumID);
        b.putString("forumName", forumName);

        super.onSaveInstanceState(b);
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown dialog IDs return null.
        Dialog result = null;

        switch(id) {
        case DIALOG_LOADING:
            ProgressDialog progress = new ProgressDialog(this);
            result = progress;
            progress.setMessage(getString(R.string.loading));

            // Cancelling only flags the pending login request; the reply handler stays in place.
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (request != null) {
                                request.cancelRequest = true;
                            }
                        }
                    });
            break;
        case DIALOG_LOGIN:
            // Marking the login here means a recreation while this dialog exists skips setupTabs
            // in onCreate.
            isLoggingOn = true;

            result = new LoginDialog(this);
            break;
        }

        return result;
    }

    @Override
    public void onResume() {
        // A new receiver is registered for four actions on each resume and unregistered in
        // onPause, so broadcasts are handled only while this activity is in the foreground.
        messageReceiver = new MessageReceiver();
        registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
        registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_EXIT_FORUM));
        registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_UPDATE_TABS));
        registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_GOTO_TAB));

        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(messageReceiver);

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the current tab's activity when there is one, so the tab decides, for
        // example, what back does.
        return (getCurrentActivity() != null) ? getCurrentActivity().onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before the tab fills it, so items from a previously shown tab are
        // not kept.
        if (getCurrentActivity() != null) {
            menu.clear();
            return getCurrentActivity().onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return (getCurrentActivity() != null) ? getCurrentActivity().onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    private void doLogin() {
        // Credentials stored for this forum; without a username key only cmd=login is sent and the
        // server treats the session as a guest.
        HashMap<String, String> creds = mainApp.db.getForumCredentials(forumID);

        // Only the success message is handled: the reply is parsed before the loading dialog is
        // dismissed, and a dismiss failure is printed rather than thrown.
        Handler handler = new Handler() {
            public void handleMessage(Message message) {
                // Process incoming messages here
                switch (message.what) {
                case HttpConnection.DID_SUCCEED:
                    processResponse(MODE_LOGIN, (String) message.obj);
                    try {
                        dismissDialog(DIALOG_LOADING);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        };

        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "login");
        if (creds.containsKey("username")) {
            String username = creds.get("username");
            String password = creds.get("password");
            // Credentials go into DataManager before posting, so the welcome toast and other
            // screens can read the username.
            DataManager.getInstance(mainApp).setUsername(username);
            DataManager.getInstance(mainApp).setPassword(password);

            request.addParam("username", username);
            request.addParam("password", password);

            // Check for device token for push verification
            if (Branding.IS_BRANDED && mainApp.deviceToken != null) {
              request.addParam("token", mainApp.deviceToken);
            } else if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
              request.addParam("fr_username", mainApp.pushUsername);
              request.addParam("fr_b", (Branding.IS_BRANDED ? "1" : "0"));
            }
        }

        // The loading dialog is shown before posting so the reply handler has a dialog to dismiss.
        showDialog(DIALOG_LOADING);
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * Parses the login reply. success false logs out and shows the server message; authenticated
     * true completes login through the application; authenticated false opens the login dialog
     * when requires_authentication is set, or else stores the platform data for guest browsing.
     * Any parse error or missing required key clears stored credentials, reports the raw reply
     * silently and shows a parse error.
     */
    public void processResponse(int mode, String response) {
        try {
            JSONObject json = new JSONObject(response);

            if (json.getBoolean("success")) {
              // CMS defaults to off with section 0 when data omits the keys; for example data
              // {cms:true} gives useCMS true and section 0, and setupTabs then adds a news tab for
              // section 0.
              boolean useCMS = false;
              int cmsSectionID = 0;

              if (json.getJSONObject("data").has("cms")) {
                  useCMS = json.getJSONObject("data").getBoolean("cms");
              }

              if (json.getJSONObject("data").has("cms_section")) {
                  cmsSectionID = json.getJSONObject("data").getInt("cms_section");
              }

              // Missing keys store null; ForumRulesActivity treats a null header color as no tint.
              DataManager.getInstance(mainApp).setHeaderColor(json.getJSONObject("data").optString("navbg", null));

              // Registration is only switched on here, never off.
              if (json.getJSONObject("data").optBoolean("reg", false)) {
                DataManager.getInstance(mainApp).setAllowRegistration(true);
              }

              DataManager.getInstance(mainApp).setGoogleAnalyticsID(json.getJSONObject("data").optString("gan", null));
              DataManager.getInstance(mainApp).setAdMobPublisherID(json.getJSONObject("data").optString("admob", null));

              if (json.getJSONObject("data").getBoolean("authenticated")) {
                  // The server's username replaces the stored one unless the branding option
                  // FR_LOGIN_SKIP_USERNAME_SAVE is set; the toast below reads whichever is stored.
                  if (json.getJSONObject("data").has("username") && Branding.options.get("FR_LOGIN_SKIP_USERNAME_SAVE") == null) {
                      DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
                  }

                  // Keys p and v are required here: if either is missing getString throws and the
                  // catch block treats the reply as a parse error. ads defaults to 0.
                  mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);

                  Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_SHORT).show();
                  
                  // The ping reply arrives later on its handler and may finish the activity after
                  // the tabs are built.
                  pingHome();

                  setupTabs();

                  // Branded push users send their device token again after login; the null handler
                  // means the result is ignored, and this local request shadows the field, so the
                  // loading dialog cannot cancel it.
                  if (Branding.IS_BRANDED && mainApp.deviceToken != null && mainApp.usingPush) {
                    // Let's reset the push token
                    HttpConnection request = new HttpConnection(null, mainApp.cookieStore);
                    request.addParam("cmd", "set_push_token");
                    request.addParam("token", mainApp.deviceToken);
                    request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
                  }
              } else {
                  // When authenticated is false, requires_authentication must be present or the
                  // reply counts as a parse error.
                  if (json.getJSONObject("data").getBoolean("requires_authentication")) {
                      showDialog(DIALOG_LOGIN);
                  } else {
                    // Guest path: the same platform data is stored directly in DataManager instead
                    // of through mainApp.doLogin, with empty strings for a missing p or v.
                    DataManager.getInstance(mainApp).setFrPlatform(json.getJSONObject("data").optString("p"));
                    DataManager.getInstance(mainApp).setFrVersion(json.getJSONObject("data").optString("v"));
                    DataManager.getInstance(mainApp).setAds(json.optInt("ads", 0));
                    DataManager.getInstance(mainApp).setUseCMS(useCMS);
                    DataManager.getInstance(mainApp).setCmsSectionID(cmsSectionID);
                    
                    pingHome();
                    
                    setupTabs();
                  }
              }
            } else {
                // Logout runs before the error dialog; a missing message key throws into the catch
                // block, which then shows the parse error instead.
                mainApp.doLogout(true);

                new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.ok, null)
                .setMessage(json.getString("message")).show();
            }

        } catch (Exception e) {
            // Reset login status
            DataManager.getInstance(mainApp).setUsername(null);
            DataManager.getInstance(mainApp).setPassword(null);

            // The URL and raw reply are attached to a silent ACRA report, so the user sees only
            // the dialog below.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);

            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setPositiveButton(R.string.ok, null)
            .setMessage(getString(R.string.parseerror)).show();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tab bar from scratch, using the comma-separated menuOrder preference when
     * saved, else the branded order. Some keys add a tab only when logged in or when CMS is on;
     * other keys go to Branding and are skipped if not valid. The tab extra is the position j in
     * the order, not the count added; for example forums,messages,search for a guest gives two
     * tabs with extras 0 and 2.
     */
    private void setupTabs() {
        removeAllTabs();

        Intent i;

        String tabName;

        int tabIcon;

        // Shade for each tab: 1 by default, 8 when the branding option FR_TABBAR_SHADE exists.
        int highlightShade = 1;

        if (Branding.options.get("FR_TABBAR_SHADE") != null) {
            highlightShade = 8;
        }

        String tabOrderPrefs = ForumRunnerApplication.settings.getString("menuOrder", null);

        String[] tabOrder = Branding.getTabOrder();

        if (tabOrderPrefs != null) {
          tabOrder = tabOrderPrefs.split(",");
        }

        for (int j=0; j<tabOrder.length; j++) {
          // Caption and icon are looked up before the key is matched; the custom-tab branch uses
          // its own lookups instead.
          tabName = getString(Branding.getTabCaption(tabOrder[j]));
          tabIcon = Branding.getTabIcon(tabOrder[j]);

          if (tabOrder[j].equals("forums")) {
            i = new Intent(this, ForumBrowserActivity.class);
            i.putExtra("forumName", forumName);
            // A positive subforum ID opens that subforum; -1 or 0 opens the forum index.
            if (subForumID > 0) {
              i.putExtra("forumID", subForumID);
            } else {
              i.putExtra("index", true);
            }
            
            if (Branding.options.get("FR_FORUMS_MENU_TITLE") != null) {
              // The branded title is stored as a string resource ID, hence the Integer cast.
              tabName = getString((Integer)(Branding.options.get("FR_FORUMS_MENU_TITLE")));
            }

            i.putExtra("tab", j);
            addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
          } else if (tabOrder[j].equals("news")) {
            // The news tab appears only when the login reply turned CMS on.
            if (DataManager.getInstance(mainApp).getUseCMS()) {
              i = new Intent(this, NewsActivity.class);
              i.putExtra("sectionID", DataManager.getInstance(mainApp).getCmsSectionID());
              i.putExtra("tab", j);
              addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
            }
          } else if (tabOrder[j].equals("current")) {
            i = new Intent(this, ForumBrowserActivity.class);
            i.putExtra("pageType", 1);
            i.putExtra("tab", j);
            addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
          } else if (tabOrder[j].equals("messages")) {
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
              // Forums reported as XEN or IPB get the conversation screen; others get the private
              // message screen.
              if (mainApp.isXEN() || mainApp.isIPB()) {
                i = new Intent(this, ConversationActivity.class);
                i.putExtra("tab", j);
                addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
              } else {
                i = new Intent(this, PMActivity.class);
                i.putExtra("tab", j);
                addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
              }
            }
          } else if (tabOrder[j].equals("subscribed")) {
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
              i = new Intent(this, SubscribedActivity.class);
              i.putExtra("tab", j);
              addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
            }
          } else if (tabOrder[j].equals("profile")) {
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
              i = new Intent(this, ProfileActivity.class);
              i.putExtra("fromMenu", true);
              i.putExtra("tab", j);
              addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
            }
          } else if (tabOrder[j].equals("search")) {
            i = new Intent(this, SearchActivity.class);
            i.putExtra("tab", j);
            addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
          } else if (tabOrder[j].equals("online")) {
            i = new Intent(this, OnlineActivity.class);
            i.putExtra("tab", j);
            addTab(tabName, tabOrder[j], tabIcon, 0, highlightShade, i);
          } else if (Branding.validTab(tabOrder[j])) {
            i = Branding.tabIntent(tabOrder[j], this);
            i.putExtra("tab", j);
            addTab(getString(Branding.tabCaption(tabOrder[j])), tabOrder[j], Branding.tabIcon(tabOrder[j]), 0, highlightShade, i);
          }
        }
        
        commit(false);
    }

    /**
     * Posts cmd p to FR_URL with a CRC32 checksum of the package code file and this forum's ID. An
     * unsuccessful reply toasts the server message and finishes the activity unless
     * Branding.IS_AMAZON is set. The two keys are cleared first and set only when the reply's data
     * holds them, so values from an earlier forum do not remain.
     */
    private void pingHome() {
        // Ping to see if we're available
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Process incoming messages here
                if (message.obj != null) {
                    JSONObject json;

                    try {
                        json = new JSONObject((String) message.obj);

                        // finish does not return, so the keys below are still applied after a
                        // failed reply.
                        if(!json.optBoolean("success", false) && !Branding.IS_AMAZON) {
                          Toast.makeText(mainApp, json.optString("message"), Toast.LENGTH_LONG).show();
                          finish();
                        }
                        
                        DataManager.getInstance(mainApp).setViglinkAPIKey(null);
                        DataManager.getInstance(mainApp).setViglinkSubID(null);

                        if (json.optJSONObject("data") != null) {
                            if(json.getJSONObject("data").has("vigsubid")) {
                              DataManager.getInstance(mainApp).setViglinkSubID(json.getJSONObject("data").getString("vigsubid"));
                            }

                            if(json.getJSONObject("data").has("vigapi")) {
                              DataManager.getInstance(mainApp).setViglinkAPIKey(json.getJSONObject("data").getString("vigapi"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        };

        // Shares the application cookie store with the login request but uses its own local
        // connection.
        HttpConnection request = new HttpConnection(handler, ((ForumRunnerApplication)getApplicationContext()).cookieStore);
        request.addParam("cmd", "p");
        request.addParam("c", String.valueOf(ChecksumCRC32.doChecksum(mainApp.getPackageCodePath())));
        request.addParam("forumid", Integer.toString(forumID));
        request.post(ForumRunnerApplication.FR_URL);
    }

    /**
     * Handles the four actions registered in onResume: login changes rebuild tabs, exit finishes,
     * update-tabs does nothing, and go-to-tab switches to the tab extra, default 0.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ForumRunnerApplication.B_LOGIN_STATE_CHANGED)) {
                setupTabs();
            } else if (intent.getAction().equals(ForumRunnerApplication.B_EXIT_FORUM)) {
                finish();
            } else if (intent.getAction().equals(ForumRunnerApplication.B_UPDATE_TABS)) {
                // Tab updates are ignored
            } else if (intent.getAction().equals(ForumRunnerApplication.B_GOTO_TAB)) {
                int tabNumber = intent.getIntExtra("tab", 0);

                setCurrentTab(tabNumber);
            }
        }
    }

    /**
     * Tab changes need no extra handling, so the callback is empty.
     */
    private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {
        @Override
        protected void onTabChanged(int tabIndex) {
        }
    }
}
