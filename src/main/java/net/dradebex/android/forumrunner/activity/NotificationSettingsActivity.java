/*
 * Lets the user sign in to, create, or sign out of a push notification account on the service at
 * FR_URL. updatePage picks one of two layouts from mainApp.usingPush: a sign-out view showing the
 * stored username, or a sign-in form whose toggle switches between login and account creation by
 * showing the email field. doLogin and doLogout check their input, show the loading dialog and
 * post a push command. Their handlers pass the JSON reply to processResponse tagged RSP_LOGIN or
 * RSP_LOGOUT, which updates application state and rebuilds the page. The username and password
 * typed for a login are kept in fields between the request and its reply.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class NotificationSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Static and reassigned in onCreate; the handlers and dialog callbacks read application state
     * through it.
     */
    private static volatile ForumRunnerApplication mainApp;
    /**
     * Tags that tell processResponse which state change to apply on success.
     */
    private static final int RSP_LOGIN = 1;
    private static final int RSP_LOGOUT = 2;

    private static final int DIALOG_LOADING = 1;

    /**
     * Set just before a login request and read by processResponse to store the credentials;
     * cleared when the server reports failure.
     */
    private String pushUsername;
    private String pushPassword;

    /**
     * The theme has to be applied before super.onCreate; no layout is set here because updatePage
     * chooses it.
     */
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);

        mainApp = (ForumRunnerApplication) this.getApplicationContext();

	updatePage();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_LOADING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.loading));
                break;
        }
        return dialog;
    }

    /**
     * One listener serves the buttons of both layouts, dispatching on the view id.
     */
    public void onClick(View v) {
    	Intent i;
	Button button = (Button)v;
    
	switch(button.getId()) {
			case R.id.pushpage:
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pushinfo.example/?p=push"));
            			startActivity(i);
			break;
			// Logout needs confirmation: doLogout runs only on OK, and dismissing the dialog does
			// nothing.
			case R.id.logout:
        			(new AlertDialog.Builder(this))
					.setMessage(getString(R.string.verifylogout))
                        		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                		public void onClick(DialogInterface dialog, int whichButton) {
                                        		// Logout
                                        		NotificationSettingsActivity.this.doLogout();
                                		}
                        		})
                			.show();
			break;
        		case R.id.login:
            			doLogin();
            		break;
    	}
    }

	/**
	 * Called from onCreate and after each successful login or logout; it replaces the whole
	 * content view, so listeners are attached again to the new views.
	 */
	public void updatePage() {
	if(mainApp.usingPush) {
		this.setContentView(R.layout.notificationsettingslogout);
		// An unverified account gets a different message in the sign-out view.
		if(!mainApp.pushVerified) {
			((TextView)findViewById(R.id.pushlogoutstring)).setText(getString(R.string.pushlogoutverifystring));
		}
		((TextView)findViewById(R.id.username)).setText(mainApp.pushUsername);
		((Button)findViewById(R.id.logout)).setOnClickListener(this);
		((Button)findViewById(R.id.pushpage)).setOnClickListener(this);
	}
	else {
		setContentView(R.layout.notificationsettings);
		((Button)findViewById(R.id.login)).setOnClickListener(this);
		((ToggleButton)findViewById(R.id.togglebutton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means account creation: the email field is shown and the password's IME
				// action becomes next so the keyboard moves on; unchecked hides email and makes
				// the password's action done.
				if(isChecked) {
					((TextView)findViewById(R.id.email)).setVisibility(TextView.VISIBLE);
					((Button)findViewById(R.id.login)).setText(getString(R.string.createaccount));
					((EditText)findViewById(R.id.password)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				else {
					((TextView)findViewById(R.id.email)).setVisibility(TextView.GONE);
					((Button)findViewById(R.id.login)).setText(getString(R.string.login));
					((EditText)findViewById(R.id.password)).setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
			}
		});
	}
  	}
    
    /**
     * Reads the form and, on the first failed check, shows an alert and returns without sending
     * anything; the checks run in order: username, password, device token (login only), email
     * (create only).
     */
    public void doLogin() {
	String username = ((EditText)findViewById(R.id.username)).getText().toString();
	String password = ((EditText)findViewById(R.id.password)).getText().toString();
	boolean create = false;
	String email = null;

	EditText emailField = (EditText)findViewById(R.id.email);
	// Create mode is taken from the email field's visibility, which the toggle in updatePage
	// controls.
	if(emailField.getVisibility() == EditText.VISIBLE) {
         	create = true;
		 email = emailField.getText().toString();
	}

      // Input made only of whitespace counts as empty.
      if (username == null || username.trim().length() == 0) {
           (new AlertDialog.Builder(this))
			.setTitle(getString(R.string.error))
                     	.setPositiveButton(R.string.ok, null)
	                .setMessage(getString(create ? R.string.nousernamecreate : 
											R.string.nousernamelogin))
                    	.show();
		
              return;
       }

       if (password == null || password.trim().length() == 0) {
           (new AlertDialog.Builder(this))
			.setTitle(getString(R.string.error))
                     	.setPositiveButton(R.string.ok, null)
                    	.setMessage(getString(create ? R.string.nopasswordcreate :
                    	                        		R.string.nopasswordlogin))
                    	.show();
		
             	return;
        }
        
	// Creating an account does not need a device token, but logging in does.
	if((!create) && (mainApp.deviceToken == null || mainApp.deviceToken.trim().length() == 0)) {
      		(new AlertDialog.Builder(this))
                	.setTitle(getString(R.string.error))
                                .setPositiveButton(R.string.ok, null)
                                .setMessage(getString(R.string.notoken))
                                .show();

                return;
       	}

        if(create && (email == null || email.trim().length() == 0)) {
           (new AlertDialog.Builder(this))
			.setTitle(getString(R.string.error))
                                .setPositiveButton(R.string.ok, null)
                                .setMessage(getString(R.string.noemailcreate))
                                .show();

                return;
        }
	
      Handler handler = new Handler() {
      public void handleMessage(Message msg) {
        		switch(msg.what) {
               			case HttpConnection.DID_SUCCEED: // response received
                   		processResponse((String)msg.obj, RSP_LOGIN);
                   		break;
                 }
         	}   
      };

	  // Stored before the request so processResponse can save them when the server accepts the
	  // login.
	  pushUsername = username;
	  pushPassword = password;

      showDialog(DIALOG_LOADING);
      HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
      request.addParam("cmd", "push");
      request.addParam("username", username);
      // The password is sent as its MD5 hash under md5_password.
      request.addParam("md5_password", MD5.md5(password));
      request.addParam("active", "1");
      	request.addParam("token", mainApp.deviceToken);
      	request.addParam("type", Integer.toString(ForumRunnerApplication.DEVICE_ANDROID));

	// Create mode adds the create flag and the email to the same push command.
	if(create) {
          request.addParam("create", "1");
          request.addParam("email", email);
	}
      
		request.post(ForumRunnerApplication.FR_URL);
	}

    public void doLogout() {
      // Deactivates push by posting active=0 with the credentials held on the application object;
      // no device token is sent.
      Handler handler = new Handler() {
      	public void handleMessage(Message msg) {
        	switch(msg.what) {
         		case HttpConnection.DID_SUCCEED: // response received
			processResponse((String) msg.obj, RSP_LOGOUT);
         	}
        }   
      };

      this.showDialog(DIALOG_LOADING);
      HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
      request.addParam("cmd", "push");
      request.addParam("username", mainApp.pushUsername);
      // The stored value is sent as md5_password unchanged.
      request.addParam("md5_password", mainApp.pushPassword);
      request.addParam("active", "0");
      request.addParam("type", Integer.toString(ForumRunnerApplication.DEVICE_ANDROID));

	  request.post(ForumRunnerApplication.FR_URL);
	}

    /**
     * The loading dialog is dismissed first, and a failed dismissal is only logged because
     * dismissDialog throws when that dialog was not shown.
     */
    public void processResponse(String response, int responseType) {
	try {
       this.dismissDialog(DIALOG_LOADING);
	}
	catch(Exception e) {
		e.printStackTrace();
	}
      
	try {
		JSONObject json = new JSONObject(response);
		
		if(json.getBoolean("success")) {
			switch(responseType) {
				case RSP_LOGIN:
					// opt gives null when data has no verified key, and possibleBoolean converts
					// whatever is there; the credentials are saved with the password hashed under
					// forum id 0.
					mainApp.pushVerified = ForumRunnerApplication.possibleBoolean(json.getJSONObject("data").opt("verified"));
					mainApp.db.setForumCredentials(0, pushUsername, MD5.md5(pushPassword));
					mainApp.initPushWithToken(mainApp.deviceToken, false);	
					updatePage();
					// For branded builds with a logged-in forum session, the forum login is posted
					// again with the push username added; its reply goes to a plain Handler and is
					// not acted on.
					if(Branding.IS_BRANDED && DataManager.getInstance(mainApp).getLoggedIn()) {	
						// Re-send the forum login together with the push username
						HttpConnection request = new HttpConnection(new Handler(), mainApp.cookieStore);
      						request.addParam("cmd", "login");
      						request.addParam("username", DataManager.getInstance(mainApp).getUsername());
						request.addParam("fr_username", mainApp.pushUsername);
      						request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
						request.addParam("password", DataManager.getInstance(mainApp).getPassword());
						request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					}
				break;
				case RSP_LOGOUT:
					// Clears push state on the application, then rebuilds the page from it.
					mainApp.logoutPush();
					updatePage();
				break;
			}
		}
		else {
			// A rejected login or logout clears the pending credentials and shows the server's
			// message.
			pushUsername = null;
			pushPassword = null;
			(new AlertDialog.Builder(this))
				.setTitle(getString(R.string.error))
                     			.setPositiveButton(R.string.ok, null)
                     			.setMessage(json.getString("message"))
                     			.show();
		}
	}
	catch(Exception e) {
		// Malformed JSON or a missing key is reported silently with the raw reply, then shown to
		// the user as a parse error.
		ErrorReporter.getInstance().addCustomData("BADJSON", response);
		ErrorReporter.getInstance().handleSilentException(e);
		(new AlertDialog.Builder(this))
                 	.setTitle(getString(R.string.error))
                   	.setPositiveButton(R.string.ok, null)
                  	.setMessage(getString(R.string.parseerror))
                   	.show();
		
		e.printStackTrace();
			}
	}
}
