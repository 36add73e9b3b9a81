/*
 * Lets the user write and send one of seven kinds of forum post (thread reply, private message,
 * post edit, new thread, new conversation, conversation reply, report), chosen by the editorType
 * intent extra. onCreate reads the ids and mode from the launching intent or from a saved bundle,
 * shows only the fields that mode needs, empties the application-wide attachment list on a fresh
 * start, and may ask for a thread prefix. The send button leads to doSend, which validates the
 * input, shows the loading dialog and posts a form to the forum's request.php. For IPB new
 * conversations it first passes through doIPBoardNewConversation. The handler passes a successful
 * reply to processResponse, which either finishes with result code 2 or shows an error. The
 * attachments screen can return inline text that is inserted at the cursor.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Attachment;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

/**
 * Handles clicks for the send, attach and cancel buttons itself; the EDITOR_ constants are the
 * values a caller puts in the editorType extra to pick a mode.
 */
public class EditorActivity extends Activity implements View.OnClickListener {
    public static final int EDITOR_THREAD_REPLY = 1;
    public static final int EDITOR_PRIVATE_MESSAGE = 2;
    public static final int EDITOR_POST_EDIT = 3;
    public static final int EDITOR_NEW_THREAD = 4;
    public static final int EDITOR_NEW_CONVERSATION = 5;
    public static final int EDITOR_CONVERSATION_REPLY = 6;
    public static final int EDITOR_REPORT = 7;

    /**
     * Ids for managed dialogs that onCreateDialog builds on first use and showDialog displays.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_CANCEL = 2;

    /**
     * Defaults to a thread reply; onCreate overwrites it from the intent or the saved bundle.
     */
    public int editorType = EDITOR_THREAD_REPLY;
    private int threadID;
    private int forumID;
    private int postID;
    private int pmID;
    /**
     * Whole seconds at which composing began; sent as poststarttime and passed to the attachments
     * screen, and kept across recreation so both see the same value.
     */
    private long messageStartTime;
    private boolean canAttach;
    private String body;
    private String title;
    private String recipients;
    private String prefix;
    /**
     * Raw prefix list: entries separated by five pipe characters, alternating an id and its
     * display name; prefix holds the id currently chosen.
     */
    private String prefixes;
    /**
     * Set only by doIPBoardNewConversation, to invitation or copy, and sent as the type parameter
     * for IPB conversations.
     */
    private String conversationType;
    private boolean prefixRequired;

    /**
     * The request in flight, kept so the loading dialog's cancel handler can flag it.
     */
    private HttpConnection request;
    
    /**
     * Application object shared by every editor instance and reassigned in each onCreate; it holds
     * the attachment list, cookie store, forum data and forum-kind checks.
     */
    private static volatile ForumRunnerApplication mainApp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and setContentView so the inflated views use
    	// it.
    	setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        
        mainApp = (ForumRunnerApplication)getApplicationContext();

        setContentView(R.layout.editorview);
        
        // A null bundle means a fresh start: read the intent and reset the session; otherwise
        // restore the saved fields and leave attachments alone. Missing int extras become -1, and
        // canAttach defaults to true.
        if(savedInstanceState == null) {
            threadID = getIntent().getIntExtra("threadID", -1);
            postID = getIntent().getIntExtra("postID", -1);
            forumID = getIntent().getIntExtra("forumID", -1);
            pmID = getIntent().getIntExtra("pmID", -1);
            body = getIntent().getStringExtra("body");
            title = getIntent().getStringExtra("title");
            canAttach = getIntent().getBooleanExtra("canAttach", true);
            recipients = getIntent().getStringExtra("recipients");
            editorType = getIntent().getIntExtra("editorType", EDITOR_THREAD_REPLY);
            prefixes = getIntent().getStringExtra("prefixes");
            prefixRequired = getIntent().getBooleanExtra("prefixRequired", false);

            // Integer division truncates to whole seconds, e.g. 5,999 ms becomes 5.
            Date d = new Date();
            // Calculate a timestamp
            messageStartTime=d.getTime() / 1000;
            
            // Prefill the edit box if body is set
            if(body != null) {
                EditText f = (EditText)findViewById(R.id.text);
                f.setText(body);
                // Moves the cursor to the end of the prefilled text, e.g. after a 12-character
                // quote the caret sits at 12, so typing appends.
                Selection.setSelection(f.getText(), f.getText().length());
            }

            // Clear any attachments left over from a previous editor
            if(mainApp.attachments == null) {
                mainApp.attachments = new ArrayList<Attachment>();
            } else {
                // Emptied in place rather than replaced, so every reference to this same list
                // object sees it empty.
                while(mainApp.attachments.size()>0) {
                    mainApp.attachments.remove(0);
                }
            }
        } else {
            // Restores identifiers and mode; the typed text lives in the EditText views, which
            // Android restores on its own.
            threadID = savedInstanceState.getInt("threadID");
            forumID = savedInstanceState.getInt("forumID");
            postID = savedInstanceState.getInt("postID");
            pmID = savedInstanceState.getInt("pmID");
            title = savedInstanceState.getString("title");
            canAttach = savedInstanceState.getBoolean("canAttach");
            recipients = savedInstanceState.getString("recipients");
            messageStartTime = savedInstanceState.getLong("messageStartTime");
            editorType = savedInstanceState.getInt("editorType");
            prefix = savedInstanceState.getString("prefix");
            prefixes = savedInstanceState.getString("prefixes");
            prefixRequired = savedInstanceState.getBoolean("prefixRequired");
        }

        // Bind send button
        Button sendButton = (Button)findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        
        // Bind attach button
        if(editorType == EDITOR_THREAD_REPLY || editorType == EDITOR_NEW_THREAD) {
            if(canAttach) {
                Button attachButton = (Button)findViewById(R.id.attachments_button);
                attachButton.setVisibility(View.VISIBLE);
                attachButton.setOnClickListener(this);
            } else {
                Button attachButton = (Button)findViewById(R.id.attachments_button);
                attachButton.setVisibility(View.GONE);
            }
        } else {
            Button attachButton = (Button)findViewById(R.id.attachments_button);
            attachButton.setVisibility(View.GONE);
        }
        
        EditText titlefield = (EditText)findViewById(R.id.title);
        // The title field shows for new threads, private messages and new conversations; the
        // recipients field below shows only for the latter two. Hidden fields still get their text
        // set, and doSend reads the title field in every mode.
        titlefield.setVisibility(editorType == EDITOR_NEW_THREAD || editorType == EDITOR_PRIVATE_MESSAGE || editorType == EDITOR_NEW_CONVERSATION ? View.VISIBLE : View.GONE);
        titlefield.setText(title);

        EditText recipientsfield = (EditText)findViewById(R.id.recipients);
        recipientsfield.setVisibility(editorType == EDITOR_PRIVATE_MESSAGE || editorType == EDITOR_NEW_CONVERSATION ? View.VISIBLE : View.GONE);
        recipientsfield.setText(recipients);            

        // Bind cancel button
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        // A non-empty prefix list opens a single-choice dialog each time the activity is created,
        // including after recreation.
        if(prefixes != null && prefixes.length() > 0) {
            // Prompt for prefixes
            String[] prefixes_array = prefixes.split("\\|\\|\\|\\|\\|");
            ArrayList<String> prefixes_display_array = new ArrayList<String>();
            for(int i = 1; i < prefixes_array.length; i+=2) {
                prefixes_display_array.add(prefixes_array[i]);
            }
            
            // Default prefix is top one
            if (savedInstanceState == null)
                this.prefix = prefixes_array[0];

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(prefixes_display_array.toArray(new String[prefixes_display_array.size()]), 
                0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A tap stores the id at once, so neither button listener needs to do
                    // anything.
                    prefix = prefixes_array[which*2];
                }
            });
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // When a prefix is required no Cancel button is added, leaving OK as the only button.
            if(!prefixRequired) {
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            builder.setTitle(getString(R.string.chooseprefix));
            builder.show();
        }
    }
    
    /**
     * Saves the identifiers, mode, start time and prefix state that the restore branch of onCreate
     * reads, so recreation keeps the same poststarttime and chosen prefix instead of starting a
     * new session.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("threadID", threadID);
        bundle.putInt("forumID", forumID);
        bundle.putInt("postID", postID);
        bundle.putInt("pmID", pmID);
        bundle.putBoolean("canAttach", canAttach);
        bundle.putLong("messageStartTime", messageStartTime);
        bundle.putInt("editorType", editorType);
        bundle.putString("body", body);
        bundle.putString("title", title);
        bundle.putString("recipients", recipients);
        bundle.putString("prefixes", prefixes);
        bundle.putString("prefix", prefix);
        bundle.putBoolean("prefixRequired", prefixRequired);
    	super.onSaveInstanceState(bundle);
    }

    public void onClick(View view) {
    	switch(view.getId()) {
    		case R.id.send_button:
    		    // A send for an IPB new conversation first goes through the invitation-or-copy
    		    // choice; all other sends go straight to doSend.
    		    if(mainApp.isIPB() && editorType == EDITOR_NEW_CONVERSATION) {
    		        doIPBoardNewConversation();
    		    } else {
    		        doSend();
    		    }
    			break;
    		case R.id.attachments_button:
    			// The attachments screen gets the same thread, forum and start time the post will
    			// later be sent with.
    			Intent intent = new Intent(this, AttachmentsActivity.class);
    			intent.putExtra("threadID", threadID);
    			intent.putExtra("forumID", forumID);
    			intent.putExtra("messageStartTime", messageStartTime);
    			startActivityForResult(intent,0);
    			break;
    		case R.id.cancel_button:
				// Cancel asks for confirmation rather than finishing at once.
				showDialog(DIALOG_CANCEL);
    			break;
    	}
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 3 with an inlineText extra is acted on; any other result leaves the
        // text as it is.
        if(resultCode==3 && data!=null) {
            String inlineText = data.getStringExtra("inlineText");
            if(inlineText != null) {
                EditText f = (EditText)findViewById(R.id.text);
                // Inserts at the selection start and then puts the caret back at that start, e.g.
                // inserting 10 characters at position 4 leaves the caret at 4, before the inserted
                // text.
                int cursorPos = f.getSelectionStart();
                Editable e = f.getText();
                e.insert(cursorPos, inlineText);
                f.setText(e);
                f.setSelection(cursorPos);
            }
        }
    }    

    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch(id) {
    		case DIALOG_LOADING:
    			ProgressDialog pDialog = new ProgressDialog(this);
    			dialog = pDialog;
    			pDialog.setMessage(getString(R.string.loading));
    			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog only sets the cancelRequest flag on the
                        // current request, if one exists.
                        if(request!=null) {
                        	request.cancelRequest = true;
                        }
					}
    			});
    			break;
    		case DIALOG_CANCEL:
				dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.abortreply))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.putExtra("cancelled", true);
							// Confirming returns result code 2 with cancelled set, the same code a
							// successful send uses, so the caller tells the two apart by the
							// extra.
							setResult(2, i);
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
    			break;
    	}
    	return dialog;
    }
    
    public void doIPBoardNewConversation() {
        String recipients = ((EditText)EditorActivity.this.findViewById(R.id.recipients)).getText().toString().trim();
        // A semicolon marks more than one recipient; with a single recipient the type is
        // invitation and no question is asked. Cancel in the prompt leaves conversationType
        // unchanged and sends nothing.
        if(!recipients.contains(";")) {
            conversationType = "invitation";
            doSend();
        } else {
            new AlertDialog.Builder(EditorActivity.this)
                .setMessage(getString(R.string.ipbstartconversation))
                .setPositiveButton(R.string.invitation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        conversationType = "invitation";
                        doSend();
                    }
                })
                .setNeutralButton(R.string.icopy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        conversationType = "copy";
                        doSend();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        }
    }

    public void doSend() {
        // Created for each send on the UI thread, so processResponse runs there; only DID_SUCCEED
        // is handled, and other message codes are ignored here.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case HttpConnection.DID_SUCCEED: // Parse application layer response
                        processResponse((String)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
        String message = ((EditText)EditorActivity.this.findViewById(R.id.text)).getText().toString().trim();
        
        // Checks run in order: message, then the title for new threads only, then recipients for
        // private messages and new conversations. The first failure shows an error and stops
        // before any dialog or request.
        if(message.length() == 0) {
            new AlertDialog.Builder(EditorActivity.this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.ok, null)
                .setMessage(getString(R.string.mustentermessage))
                .show();
        } else {
            String title = ((EditText)EditorActivity.this.findViewById(R.id.title)).getText().toString().trim();
            if(editorType == EDITOR_NEW_THREAD && title.length() == 0) {
                new AlertDialog.Builder(EditorActivity.this)
                    .setTitle(getString(R.string.error))
                    .setPositiveButton(R.string.ok, null)
                    .setMessage(getString(R.string.mustentertitle))
                    .show();
            } else {
                String recipients = "";
                if(editorType == EDITOR_PRIVATE_MESSAGE || editorType == EDITOR_NEW_CONVERSATION) {
                    recipients = ((EditText)EditorActivity.this.findViewById(R.id.recipients)).getText().toString().trim();
                    if(recipients.length() == 0) {
                        new AlertDialog.Builder(EditorActivity.this)
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(R.string.ok, null)
                            .setMessage(getString(R.string.mustenterrecipients))
                            .show();
                        return;
                    }
                }
                // The loading dialog is shown only once the input passes, and processResponse
                // dismisses it.
                showDialog(DIALOG_LOADING);
                
                // Only phpBB sends attachment ids, joined by semicolons with none leading, e.g.
                // ids 4 and 9 give 4;9, and an empty list gives an empty string.
                String attachmentIDs = "";
                if(mainApp.isPHPBB()) {
                    int i = 0;
                    for(Attachment a : mainApp.attachments) {
                        if (i++ != 0){
                            attachmentIDs += ";";
                        }
                        attachmentIDs += String.valueOf(a.attachmentID);
                    }
                }

                // A new connection for each send reuses the application's cookie store; each mode
                // adds its own cmd and fields before one POST.
                request = new HttpConnection(handler, mainApp.cookieStore);
                switch(editorType) {
                    case EDITOR_THREAD_REPLY:
                        request.addParam("cmd", "post_reply");
                        if(mainApp.isPHPBB()) {
                            request.addParam("forumid", String.valueOf(forumID));
                            request.addParam("threadid", String.valueOf(threadID));
                            request.addParam("attachmentids", attachmentIDs);
                        } else {
                            // Outside phpBB, a positive postID makes the reply target that post;
                            // otherwise threadid is sent, e.g. the default postID of -1 falls back
                            // to the thread.
                            if(postID>0) request.addParam("postid", String.valueOf(postID));
                            else request.addParam("threadid", String.valueOf(threadID));
                        }
                        request.addParam("message", message);
                        request.addParam("poststarttime", String.valueOf(messageStartTime));
                        // The signature is sent only when the sendSignature setting is on; its
                        // text comes from sendSignatureText, falling back to the application's
                        // signature text.
                        if(ForumRunnerApplication.settings.getBoolean("sendSignature", false)) request.addParam("sig", ForumRunnerApplication.settings.getString("sendSignatureText", mainApp.getSignatureText()));
                        break;
                    case EDITOR_PRIVATE_MESSAGE:
                        request.addParam("cmd", "send_pm");
                        request.addParam("pmid", String.valueOf(pmID));
                        request.addParam("title", title);
                        request.addParam("message", message);
                        request.addParam("recipients", recipients);
                        break;
                    case EDITOR_POST_EDIT:
                        if(mainApp.isPHPBB()) {
                            request.addParam("forumid", String.valueOf(forumID));
                        }
                        request.addParam("postid", String.valueOf(postID));
                        request.addParam("cmd", "post_edit");
                        request.addParam("message", message);
                        break;
                    case EDITOR_NEW_THREAD:
                        request.addParam("cmd", "post_message");
                        request.addParam("forumid", String.valueOf(forumID));
                        request.addParam("subject", title);
                        request.addParam("message", message);
                        request.addParam("poststarttime", String.valueOf(messageStartTime));
                        // An empty prefix or the __NOPREFIX__ marker sends no prefixid at all.
                        if(prefix != null && prefix.length() > 0 && !prefix.equals("__NOPREFIX__")) {
                            request.addParam("prefixid", prefix);
                        }
                        if(mainApp.isPHPBB()) {
                            request.addParam("attachmentids", attachmentIDs);
                        }
                        if(ForumRunnerApplication.settings.getBoolean("sendSignature", false)) request.addParam("sig", ForumRunnerApplication.settings.getString("sendSignatureText", mainApp.getSignatureText()));
                        break;
                    case EDITOR_NEW_CONVERSATION:
                        request.addParam("cmd", "start_conversation");
                        request.addParam("recipients", recipients);
                        request.addParam("title", title);
                        request.addParam("message", message);
                        if(ForumRunnerApplication.settings.getBoolean("sendSignature", false)) request.addParam("sig", ForumRunnerApplication.settings.getString("sendSignatureText", mainApp.getSignatureText()));
                        if(mainApp.isIPB() && conversationType != null) {
                            request.addParam("type", conversationType);
                        }
                        break;
                    case EDITOR_CONVERSATION_REPLY:
                        request.addParam("cmd", "reply_conversation");
                        // In conversation replies the threadID field carries the conversation id.
                        request.addParam("conversationid", String.valueOf(threadID));
                        request.addParam("message", message);
                        if(ForumRunnerApplication.settings.getBoolean("sendSignature", false)) request.addParam("sig", ForumRunnerApplication.settings.getString("sendSignatureText", mainApp.getSignatureText()));
                        break;
                    case EDITOR_REPORT:
                        request.addParam("cmd", "report");
                        // A report sends the typed text as its reason rather than as a message.
                        request.addParam("reason", message);
                        if(mainApp.isPHPBB()) {
                            request.addParam("forumid", String.valueOf(forumID));
                        }
                        request.addParam("postid", String.valueOf(postID));
                        break;
                }
                // All modes post to the same request.php under the forum's base URL.
                request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            }
        }
    }
    
    public void processResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // The outer flag covers the call and the data object's own success flag covers the
            // action. If the outer flag is false, the server's message is shown. If the inner flag
            // is false, the editor stays open with no dialog. If both are true, the activity
            // returns result code 2 with success set.
            if(json.getBoolean("success")) {
                if(ForumRunnerApplication.possibleBoolean(json.optJSONObject("data").opt("success"))) {
                    switch(editorType) {
                        case EDITOR_THREAD_REPLY:
                        case EDITOR_POST_EDIT:
                        case EDITOR_NEW_THREAD:
                        case EDITOR_PRIVATE_MESSAGE:
                        case EDITOR_NEW_CONVERSATION:
                        case EDITOR_CONVERSATION_REPLY:
                        case EDITOR_REPORT:
                            Intent i = new Intent();
                            i.putExtra("success", true);
                            setResult(2, i);
                            finish();
                            break;
                    }
                }
            } else {
                new AlertDialog.Builder(EditorActivity.this)
                    .setTitle(getString(R.string.error))
                    .setPositiveButton(R.string.ok, null)
                    .setMessage(json.getString("message"))
                    .show();
            }
        } catch(Exception e) {
            // Any failure, such as invalid JSON or a reply without a data object, is sent as a
            // silent report with the URL and raw body, then shown as a parse error.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);
            new AlertDialog.Builder(EditorActivity.this)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.ok, null)
                .setMessage(getString(R.string.parseerror))
                .show();
            e.printStackTrace();
        }
        // The loading dialog is dismissed in every outcome; dismissDialog throws if that dialog
        // was never created, so the call is guarded.
        try {
            dismissDialog(DIALOG_LOADING);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }  
}
