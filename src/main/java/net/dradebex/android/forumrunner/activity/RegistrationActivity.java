/*
 * Runs the forum registration form in two stages. Each creation, including recreation, posts a
 * bare register command; the reply, handled by processResponse with register false, decides
 * whether a birthday field is shown and wires the rules and register buttons. Pressing register
 * runs onRegister, which validates the form and posts the full registration; a successful reply,
 * handled with register true, shows a toast and closes the activity. The birthday parts and
 * birthdayRequired are kept in the Bundle, and the request field is shared with the loading
 * dialog's cancel listener.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {
	static final int DIALOG_LOADING           = 1;
	static final int DIALOG_DATE              = 0;
	
	/**
	 * Birthday parts default to today's date and are then set by the date picker listener.
	 */
	private int birthdayYear;
	private int birthdayMonth;
	private int birthdayDay;
	private HttpConnection request;
	/**
	 * Set from the server's reply and decides whether onRegister sends a birthday parameter.
	 */
	private boolean birthdayRequired;
	
	/**
	 * Static, so every instance shares the last application object assigned in onCreate.
	 */
	private volatile static ForumRunnerApplication mainApp;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();
		setContentView(R.layout.registration);

		// Restores the chosen birthday; the form layout itself is rebuilt from the server reply
		// that updatePage requests.
		if (savedInstanceState != null) {
			// Load from last state
			birthdayYear = savedInstanceState.getInt("birthdayYear");
			birthdayMonth = savedInstanceState.getInt("birthdayMonth");
			birthdayDay = savedInstanceState.getInt("birthdayDay");
			birthdayRequired = savedInstanceState.getBoolean("birthdayRequired");
		}
		
		if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
			((RelativeLayout) findViewById(R.id.title_container))
					.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		}

		((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);

		final TextView title = (TextView) findViewById(R.id.title_left);
		title.setText(this.getResources().getString(R.string.registertitle));
		
		// Initialize birthday with today's date
		if (savedInstanceState == null) {
			// First launch only: defaults the picker to today.
			Calendar c = Calendar.getInstance();
			birthdayYear = c.get(Calendar.YEAR);
			birthdayMonth = c.get(Calendar.MONTH);
			birthdayDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		// Runs on every creation, so the form setup request is sent again after recreation too.
		updatePage();
	}
	
	@Override
	public void onSaveInstanceState(Bundle s) {
		s.putInt("birthdayYear", birthdayYear);
		s.putInt("birthdayMonth", birthdayMonth);
		s.putInt("birthdayDay", birthdayDay);
		s.putBoolean("birthdayRequired", birthdayRequired);
		
		super.onSaveInstanceState(s);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_LOADING:
	        dialog = new ProgressDialog(this);
	        ((ProgressDialog) dialog).setMessage(getString(R.string.loading));
	        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (request != null) {
						request.cancelRequest = true;
					}
				}
	        });
	        break;
	    case DIALOG_DATE:
	    	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				// Stores the month as 1-based and writes MM/DD/YYYY into the birthday field;
				// picking March 5, 2000 gives monthOfYear 2, which becomes "03/05/2000".
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					birthdayYear = year;
					birthdayMonth = monthOfYear + 1;
					birthdayDay = dayOfMonth;
					((EditText) findViewById(R.id.birthday)).setText(
							String.format("%02d/%02d/%d", birthdayMonth, birthdayDay, birthdayYear));
				}
	    	};
	    	// Activity creates this dialog once per id and reuses it on later showDialog calls.
	    	dialog = new DatePickerDialog(this, dateSetListener, birthdayYear, birthdayMonth, birthdayDay);
	    	break;
	    }
		return dialog;
	}
	
	/**
	 * Posts the register command with no form fields, asking the server how the form should be set
	 * up.
	 */
	private void updatePage() {

		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				try {
					// Runs for every message type before the switch, so any message from the
					// connection closes the loading dialog.
					dismissDialog(DIALOG_LOADING);
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse((String)message.obj, false);
				break;
				}
			}
		};
		request = new HttpConnection(handler, mainApp.cookieStore);
		request.addParam("cmd", "register");
		showDialog(DIALOG_LOADING);
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");		
	}
	
	/**
	 * The register flag selects the stage: false sets up the form from the initial reply, true
	 * handles the final registration result.
	 */
	private void processResponse(String response, boolean register) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("success")) {
				if (!register) {
					EditText et = (EditText) findViewById(R.id.birthday);
					// A missing birthday key counts as false: the field is hidden and the email
					// field becomes the last one, with a Done action.
					if (!(json.getJSONObject("data").optBoolean("birthday", false))) {
						// No birthday
						et.setVisibility(View.GONE);
						((EditText) findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_DONE);
						birthdayRequired = false;
					} else {
						// Need birthday
						birthdayRequired = true;
						((EditText) findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
						et.setVisibility(View.VISIBLE);
						// Both a click and gaining focus open the date picker, so the field is
						// filled through the dialog.
						et.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								showDialog(DIALOG_DATE);
							}
						});
						et.setOnFocusChangeListener(new View.OnFocusChangeListener(){

							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									showDialog(DIALOG_DATE);
								}
							}
							
						});
					}
					
					// Defaults to an empty string when the reply has no rules; the text is handed
					// to ForumRulesActivity.
					final String rules = json.getJSONObject("data").optString("rules", "");
					((Button) findViewById(R.id.viewforumrules)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(v.getContext(), ForumRulesActivity.class);
							i.putExtra("rules", rules);
							v.getContext().startActivity(i);
						}
					});
					((Button) findViewById(R.id.registerbutton)).setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							onRegister();
						}
					});
					
				} else {
					// Defaults to true, so a reply without emailverify shows the verification
					// message.
					boolean verifyEmail = json.getJSONObject("data").optBoolean("emailverify", true);
					Toast.makeText(mainApp, verifyEmail ? getString(R.string.registeredverify) : getString(R.string.registerednoverify), 
							Toast.LENGTH_LONG).show();
					finish();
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
	}

	/**
	 * Checks username, password, confirmation and email in that order; the first empty trimmed
	 * value shows an alert and stops. It then requires the two passwords to match and the rules
	 * box to be checked before posting.
	 */
	private void onRegister() {
		String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();
		if (username.length() == 0) {
			mainApp.showAlert(this, 
					getString(R.string.error), 
					MessageFormat.format(
							getString(R.string.youmustenter), 
							getString(R.string.username)));
			return;
		}
		
		String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();		
		if (password.length() == 0) {
			mainApp.showAlert(this, 
					getString(R.string.error), 
					MessageFormat.format(
							getString(R.string.youmustenter), 
							getString(R.string.password)));
			return;
		}
		
		String confirmPassword = ((EditText)findViewById(R.id.confirmpassword)).getText().toString().trim();
		if (confirmPassword.length() == 0) {
			mainApp.showAlert(this, 
					getString(R.string.error), 
					MessageFormat.format(
							getString(R.string.youmustenter), 
							getString(R.string.confirmpassword)));
			return;
		}

		String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();		
		if (email.length() == 0) {
			mainApp.showAlert(this, 
					getString(R.string.error), 
					MessageFormat.format(
							getString(R.string.youmustenter), 
							getString(R.string.email)));
			return;
		}
		
		// Not trimmed, and only sent when birthdayRequired is true.
		String birthday = ((EditText)findViewById(R.id.birthday)).getText().toString();
		
		if (!password.equals(confirmPassword)) {
			mainApp.showAlert(this, getString(R.string.error), getString(R.string.passwordsmustmatch));
		} else if (!((CheckBox) findViewById(R.id.agreeforumrules)).isChecked()) {
			mainApp.showAlert(this, getString(R.string.error), getString(R.string.youmustagreerules));
		} else {
			// Do Registration
			Handler handler = new Handler() {
				public void handleMessage(Message message) {
					// DID_START is skipped so the loading dialog stays open while the request
					// runs.
					if (message.what == HttpConnection.DID_START)
						return;
					try {
						dismissDialog(DIALOG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
					switch (message.what) {
					case HttpConnection.DID_SUCCEED:
						processResponse((String)message.obj, true);
					break;
					}
				}
			};
			request = new HttpConnection(handler, mainApp.cookieStore);
			request.addParam("cmd", "register");
			request.addParam("username", username);
			request.addParam("email", email);
			if (birthdayRequired) {
				request.addParam("birthday", birthday);
			}
			// For vB forums the MD5 hash of the password is sent instead of the plain password.
			if (mainApp.isVB()) {
				request.addParam("password_md5", MD5.md5(password));
			} else {
				request.addParam("password", password);
			}
			
			TimeZone tz = TimeZone.getDefault();
			// Hours from UTC plus one during daylight time, with trailing zeros removed: a raw
			// offset of -18000000 ms gives -5.0, and with daylight time active -4, sent as "-4";
			// 19800000 ms gives "5.5".
			request.addParam("timezone", BigDecimal.valueOf(tz.getRawOffset() / 3600000.0 + (tz.inDaylightTime(new Date()) ? 1 : 0)).stripTrailingZeros().toPlainString());
			request.addParam("timezone_name", tz.getID());
			
			showDialog(DIALOG_LOADING);
			request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
		}
	}

}
