/*
 * Builds an alert dialog in one of three forms: a logout confirmation, a username and password
 * login form, or a prompt for a forum password only. Login and logout post a cmd parameter to the
 * forum's /forumrunner/request.php through HttpConnection and show a progress dialog. A successful
 * reply goes through a Handler into processResponse, which dismisses that progress dialog, updates
 * the stored credentials and application state, and broadcasts the outcome. The forum-password
 * form sends no request itself and hands the typed password to OnLoginListener. onLogin or
 * onLogout must run before processResponse, because only they create the progress dialog that it
 * dismisses.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class LoginDialog extends AlertDialog {
	private Context context;
	private OnLoginListener onLoginListener;
	/**
	 * Static, so all LoginDialog instances share it; each constructor call reassigns it from the
	 * context's application object.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private static final int MODE_LOGIN = 1;
	private static final int MODE_LOGOUT = 2;
	/**
	 * Progress dialog created by onLogin or onLogout and dismissed first thing in processResponse.
	 */
	private ProgressDialog dialog;
	private boolean forumLogin;
	private boolean showRegister;
	/**
	 * The form is chosen from forum and the stored login state. If forum is true, it shows the
	 * password-only form. Otherwise a logged-in user sees the logout confirmation and anyone else
	 * sees the login form, which has a Register button only when showRegister is true.
	 */
	public LoginDialog(final Context context, boolean forum, OnLoginListener listener, final boolean showRegister) {
		super(context);
		this.context = context;
		this.showRegister = showRegister;

		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		if (!forum) {
			if (DataManager.getInstance(mainApp).getLoggedIn()) {
				this.setMessage(context.getString(R.string.verifylogout));
				this.setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onLogout();
					}
				});
			} else {
				this.setTitle(R.string.login);
				final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);
				setView(loginDialogView);
				// When present, this branding option holds a string resource ID that replaces the
				// username label.
				if (Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE") != null) {
					TextView usernameText = (TextView) loginDialogView.findViewById(R.id.username_view);
					usernameText.setText(context.getString((Integer) Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE")), TextView.BufferType.NORMAL);
				}
				this.setButton(BUTTON_POSITIVE, context.getString(R.string.login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both fields are read when the button is clicked, so the values are
						// whatever the user has typed at that moment.
						String username = ((EditText) loginDialogView.findViewById(R.id.username_edit)).getText().toString();
						String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();
						onLogin(username, password);

					}
				});
				if (showRegister) {
					this.setButton(BUTTON_NEUTRAL, context.getString(R.string.Register), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Context context = ((AlertDialog) dialog).getContext();
							mainApp.handleRegisterClick(context);
						}
					});
				}
			}
		} else {
			this.setTitle(R.string.forumpassword);
			final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);
			setView(loginDialogView);
			// Only the password is read, because this form hides the username label and field
			// below.
			this.setButton(BUTTON_POSITIVE, context.getString(R.string.login), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();
					// Reads the listener field at click time; the field is assigned at the end of
					// the constructor, after this handler is built.
					onLoginListener.onLogin(password);

				}
			});
			((TextView) loginDialogView.findViewById(R.id.username_view)).setVisibility(View.GONE);
			((EditText) loginDialogView.findViewById(R.id.username_edit)).setVisibility(View.GONE);

		}

		// Cancel adds no action beyond the dialog's own dismissal.
		this.setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		onLoginListener = listener;

	}
	
	/**
	 * Shorthand for the account login or logout dialog, with Register shown and no listener.
	 */
	public LoginDialog(Context context) {
		this(context, false, null, true);
	}

	private void onLogin(String username, String password) {
		// Blank or whitespace-only input ends the method here, with no request and no message.
		if (username.trim().length() == 0 || password.trim().length() == 0) 
			return;

		// Only a DID_SUCCEED message leads to processResponse, and its obj is taken as the reply
		// body string.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED: // response received
					processResponse(MODE_LOGIN, (String) message.obj);
					break;				
				}
			}
		};

		dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		// The credentials are stored before the request is sent; processResponse clears both again
		// if the reply reports failure or cannot be read.
		DataManager.getInstance(mainApp).setUsername(username);
		DataManager.getInstance(mainApp).setPassword(password);
		request.addParam("cmd", "login");
		request.addParam("username", username);
		request.addParam("password", password);
		
		// A branded build with a device token sends it as token. Otherwise, when push is in use,
		// verified and has a username, fr_username and fr_b are sent. For example, a branded build
		// with no device token falls through to the else branch and sends fr_b=1.
		if (Branding.IS_BRANDED && mainApp.deviceToken != null) {
			request.addParam("token", mainApp.deviceToken);
		} else if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
			request.addParam("fr_username", mainApp.pushUsername);
			request.addParam("fr_b", (Branding.IS_BRANDED ? "1" : "0"));
		}
		// Uses the same endpoint as logout and the push-token call: forumURL from the
		// application's forum data with /forumrunner/request.php appended.
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void onLogout() {
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_SUCCEED: // response received
					processResponse(MODE_LOGOUT, (String) message.obj);
					break;			
				}
			}
		};

		dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		// Logout sends no credentials, only the cmd parameter; the request shares
		// mainApp.cookieStore.
		request.addParam("cmd", "logout");
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");		
	}

	/**
	 * type is MODE_LOGIN or MODE_LOGOUT, passed from the calling handler, and jsonString is the
	 * raw reply.
	 */
	public void processResponse (int type, String jsonString) {
		// Dismissed before parsing, so the progress dialog closes on every path, including the
		// error dialogs below.
		dialog.dismiss();

		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.getBoolean("success")) {
				// Only the logout path clears this, when the forum requires authentication; in
				// that case B_EXIT_FORUM is broadcast instead of B_LOGIN_STATE_CHANGED.
				boolean sendStateChanged = true;
				switch(type) {
				case MODE_LOGIN:
					// The server's username replaces the typed one unless the
					// FR_LOGIN_SKIP_USERNAME_SAVE branding option is set.
					if (json.getJSONObject("data").has("username") 
							&& Branding.options.get("FR_LOGIN_SKIP_USERNAME_SAVE") == null) {
						DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
					}
					// cms and cms_section are optional, and when they are absent the values stay
					// false and 0.
					boolean useCMS = false;
					int cmsSectionID = 0;
					if (json.getJSONObject("data").has("cms")) {
						useCMS = json.getJSONObject("data").getBoolean("cms");
					}
					if (json.getJSONObject("data").has("cms_section")) {
						cmsSectionID = json.getJSONObject("data").getInt("cms_section");
					}
					// data.p and data.v are required, and a missing key throws into the catch
					// below, which clears the credentials. ads falls back to 0 when it is absent.
					mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);
					
					// The username is read back from DataManager, so the toast shows the
					// server-supplied name whenever one was saved above.
					Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_LONG).show();
					if (Branding.IS_BRANDED && mainApp.deviceToken != null && mainApp.usingPush) {
						// No handler is passed, and nothing here reads the reply to this request.
						HttpConnection request = new HttpConnection(null, mainApp.cookieStore);
						request.addParam("cmd", "set_push_token");
						request.addParam("token", mainApp.deviceToken);
						request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");		
					}
					break;
				case MODE_LOGOUT:
					mainApp.doLogout(true);
					Toast.makeText(mainApp, mainApp.getString(R.string.loggedout), Toast.LENGTH_LONG).show();
					// data.requires_authentication must be present; if it is missing, the
					// exception path runs after doLogout and the logout toast have already
					// happened.
					if (json.getJSONObject("data").getBoolean("requires_authentication")) {
						mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_EXIT_FORUM));
						sendStateChanged = false;
					}
					break;
				}
				if (sendStateChanged)
					mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));

			} else {
				// When success is false, both stored credentials are cleared and the server's
				// message is shown; this also happens after a logout attempt.
				DataManager.getInstance(mainApp).setUsername(null);
				DataManager.getInstance(mainApp).setPassword(null);
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(context).setTitle(R.string.error).setPositiveButton(R.string.ok, null).setMessage(json.getString("message"));
				errorDialog.show();				
			}
		} catch (Exception e) {
			// Any exception, such as malformed JSON, a missing required key or a failure inside
			// doLogin or doLogout, clears the credentials. It then silently reports the raw reply
			// and URL and shows a generic parse error.
			DataManager.getInstance(mainApp).setUsername(null);
			DataManager.getInstance(mainApp).setPassword(null);
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", jsonString);
			ErrorReporter.getInstance().handleSilentException(e);
			
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(context).setTitle(R.string.error).setPositiveButton(R.string.ok, null).setMessage(context.getString(R.string.parseerror));
			errorDialog.show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the password typed into the forum-password form.
	 */
	public interface OnLoginListener {
		public void onLogin(String password);
	}





}
