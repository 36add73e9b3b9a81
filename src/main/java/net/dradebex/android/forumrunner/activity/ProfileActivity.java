/*
 * Shows a forum member's profile, loaded from the forum's request endpoint, and lets the viewer
 * act on it. onCreate restores or builds a ProfileItem and calls updatePage, which posts a
 * get_profile command; the reply goes through a Handler to processResponse, which fills the views,
 * keeps the avatar size limits and builds the action list. Choosing an action opens a search or
 * editor screen or, for banning, may first fetch ban groups before doBan shows the form and posts
 * ban_user. On one's own profile the avatar can be replaced from camera or gallery;
 * onActivityResult scales, uploads and reloads. Each request is stored in the shared request
 * field, so cancelling the loading dialog flags only the latest one.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.acra.ErrorReporter;
import org.json.JSONObject;

/**
 * Activity holding one profile screen; its state lives in the fields below and in the views filled
 * by processResponse.
 */
public class ProfileActivity extends Activity {
    /**
     * Dialog ids for showDialog and onCreateDialog; they are compared only with each other, not
     * with the request ids below.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_LOGIN = 2;
    /**
     * Data of the profile on screen; it goes into the saved-state Bundle, so it must stay
     * Serializable.
     */
    private ProfileItem profile;
    /**
     * Set in onCreate to the application context; it supplies the cookie store, the forum URL map
     * and the platform checks used by every request.
     */
    private static volatile ForumRunnerApplication mainApp;
    private ImageLoader imageLoader;
    /**
     * Most recent HttpConnection; each new request replaces it, and the loading dialog's cancel
     * listener flags whichever one is stored here.
     */
    private HttpConnection request;
    /**
     * Tags passed to processResponse so one parser can tell a profile reply, a ban-data reply and
     * a ban-result reply apart.
     */
    private static final int PROFILE_GET_PROFILE = 1;
    private static final int PROFILE_GET_BAN = 2;
    private static final int PROFILE_BAN_USER = 3;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult to decide where
     * the picked image file lies.
     */
    private static final int RESPONSE_PICKER = 1;
    private static final int RESPONSE_CAMERA = 2;
    /**
     * True when the screen was opened from a menu tab; then Back switches to tab 0 instead of
     * closing the activity.
     */
    private boolean fromMenu;
    /**
     * Avatar limits sent with the last profile reply, where 0 means no limit was given;
     * onActivityResult uses them to size the upload.
     */
    private int avatarMaxHeight = 0;
    private int avatarMaxWidth = 0;
    private boolean avatarResize = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any layout is inflated, so the
        // views below pick it up.
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.get(this);
        mainApp = (ForumRunnerApplication) getApplicationContext();
        // On re-creation the saved profile and avatar limits come back under the same keys written
        // in onSaveInstanceState; otherwise the intent extras start a fresh profile.
        if (savedInstanceState != null) {
            profile = (ProfileItem) savedInstanceState
                    .getSerializable("profile");
            fromMenu = savedInstanceState.getBoolean("fromMenu");
            avatarMaxHeight = savedInstanceState.getInt("avatarMaxHeight");
            avatarMaxWidth = savedInstanceState.getInt("avatarMaxWidth");
            avatarResize = savedInstanceState.getBoolean("avatarResize");
        } else {
            profile = new ProfileItem();
            fromMenu = getIntent().getBooleanExtra("fromMenu", false);
            // A missing userID extra gives -1, which marks the viewer's own profile: doLoad then
            // sends no userid, and only this case can enable avatar upload.
            profile.userID = getIntent().getIntExtra("userID", -1);
        }
        setContentView(R.layout.profile);

        // A header colour from DataManager, when present, tints both the title bar and the action
        // layout; without it the theme colours stay.
        if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
            ((RelativeLayout) findViewById(R.id.title_container))
                    .setBackgroundColor(Color.parseColor(DataManager.getInstance(
                            mainApp).getHeaderColor()));
            ((RelativeLayout) findViewById(R.id.actionlayout))
                    .setBackgroundColor(Color.parseColor(DataManager.getInstance(
                            mainApp).getHeaderColor()));
        }
        ((RelativeLayout) findViewById(R.id.title_container))
                .setVisibility(View.VISIBLE);
        // The title always shows the generic Profile label; the member's name goes into a separate
        // view once loaded.
        TextView title = (TextView) findViewById(R.id.title_left);
        title.setText(getResources().getString(R.string.Profile));

        // the profile's views are not kept: a restored screen loads it again
        updatePage(false);
    }

    /**
     * Keys here must match those read in onCreate; the profile object is stored whole because
     * ProfileItem is Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("profile", profile);
        savedInstanceState.putBoolean("fromMenu", fromMenu);
        savedInstanceState.putInt("avatarMaxHeight", avatarMaxHeight);
        savedInstanceState.putInt("avatarMaxWidth", avatarMaxWidth);
        savedInstanceState.putBoolean("avatarResize", avatarResize);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back is taken over only when opened from the menu and the current tab is not tab 0; a
        // broadcast asks the tab host to switch to tab 0, and the key counts as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && fromMenu
                && ScrollableTabActivity.CURRENT_TAB_IDX != 0) {
            Intent i = new Intent(
                    ForumRunnerApplication.B_GOTO_TAB);
            i.putExtra("tab", 0);
            sendBroadcast(i);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling sets the flag on the stored request; before any
                                // request exists the check skips it.
                                if (request != null)
                                    request.cancelRequest = true;

                            }
                        });
                dialog = loadingDialog;
                break;
            case DIALOG_LOGIN:
                dialog = new LoginDialog(this);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tmpMenu = menu.findItem(R.id.login);
        if (tmpMenu != null) {
            if (DataManager.getInstance(mainApp).getLoggedIn())
                tmpMenu.setTitle(getString(R.string.logout));
            else
                tmpMenu.setTitle(getString(R.string.login));
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.login:
                // The cached login dialog is removed first so that showDialog builds a new
                // LoginDialog each time.
                removeDialog(DIALOG_LOGIN);
                showDialog(DIALOG_LOGIN);
                consumed = true;
                break;
            case R.id.refresh:
                doRefresh();
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * Refresh and the initial load share one path: updatePage(false) always reaches doLoad.
     */
    private void doRefresh() {
        updatePage(false);
    }

    /**
     * With true the call does nothing; every caller shown passes false.
     */
    private void updatePage(boolean updated) {
        if (!updated)
            doLoad();
    }

    /**
     * Shows the loading spinner, then posts get_profile; processResponse dismisses the spinner
     * when it has handled the reply.
     */
    private void doLoad() {
        showDialog(DIALOG_LOADING);

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only DID_SUCCEED is acted on; the body arrives as a String in msg.obj and goes
                // to the profile branch of processResponse.
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED: // response body received
                        processResponse((String) msg.obj, PROFILE_GET_PROFILE);

                        break;
                }
            }
        };

        // The connection shares the application's cookie store, so the request carries the forum
        // login session.
        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "get_profile");
        // The userid parameter is sent only for a positive id, so an id of -1 or 0 sends a request
        // with just the cmd.
        if (profile.userID > 0)
            request.addParam("userid", String.valueOf(profile.userID));
        // Every command in this screen goes to the same request.php under the forum URL; only the
        // cmd parameter tells them apart.
        request.post(mainApp.getForumData().get("forumURL")
                + "/forumrunner/request.php");
    }

    /**
     * Fetches the ban groups before the ban form is shown; it is called only for the isVB or
     * isMYBB platforms.
     */
    private void requestBanInformation() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED: // response body received
                        try {
                            // The spinner is dismissed here and again at the end of
                            // processResponse; the second attempt is wrapped in a try as well.
                            dismissDialog(DIALOG_LOADING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        processResponse((String) msg.obj, PROFILE_GET_BAN);

                        break;
                }
            }
        };
        // The spinner is shown before the request is created, so it covers the whole wait for
        // get_ban_data.
        showDialog(DIALOG_LOADING);
        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "get_ban_data");
        request.post(mainApp.getForumData().get("forumURL")
                + "/forumrunner/request.php");
    }

    /**
     * Builds and shows the ban form; json carries the get_ban_data reply, or null when the
     * platform needs no group list.
     */
    private void doBan(JSONObject json) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.banuser, null);
        ab.setTitle(R.string.banuser);

        ab.setInverseBackgroundForced(true);
        ab.setView(layout);
        ((TextView) layout.findViewById(R.id.banusertext)).setText(MessageFormat
                .format(getString(R.string.banusertext), profile.username));
        Spinner sp = (Spinner) layout.findViewById(R.id.banwheretomove);

        final ArrayList<String> choices = new ArrayList<String>();
        final HashMap<String, String> ban_usergroups = new HashMap<String, String>();
        // The target-group spinner is filled only for isVB or isMYBB with a reply; otherwise it is
        // hidden and no usergroupid is sent later.
        if ((mainApp.isVB() || mainApp.isMYBB()) && json != null) {
            try {
                JSONObject data = json.getJSONObject("data");
                JSONObject groups = data.optJSONObject("ban_usergroups");
                // Group ids are the JSON keys and names their values; names fill the spinner in
                // key order, while the map keeps id to name so the chosen name can be traced back
                // to its id.
                for (Iterator<String> iter = groups.keys(); iter.hasNext(); ) {
                    String groupID = iter.next();
                    String groupName = groups.getString(groupID);
                    choices.add(groupName);
                    ban_usergroups.put(groupID, groupName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    choices.toArray(new String[choices.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sp.setAdapter(adapter);
            sp.setVisibility(View.VISIBLE);
        } else
            sp.setVisibility(View.GONE);

        // The same variable now points at the lift-time spinner; its labels must match the cases
        // in getBanTime one for one.
        sp = (Spinner) layout.findViewById(R.id.banliftwhen);
        // Labels run from never through two years; getBanTime turns the chosen label into a period
        // code such as D_14 for the two-weeks label.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.never), getString(R.string.oneday),
                        getString(R.string.twodays),
                        getString(R.string.threedays),
                        getString(R.string.fourdays),
                        getString(R.string.fivedays),
                        getString(R.string.sixdays),
                        getString(R.string.sevendays),
                        getString(R.string.eightdays),
                        getString(R.string.tendays),
                        getString(R.string.twoweeks),
                        getString(R.string.threeweeks),
                        getString(R.string.onemonth),
                        getString(R.string.twomonths),
                        getString(R.string.threemonths),
                        getString(R.string.fourmonths),
                        getString(R.string.fivemonths),
                        getString(R.string.sixmonths),
                        getString(R.string.oneyear),
                        getString(R.string.twoyears)}

        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);

        // OK only opens a confirmation; the ban request is built and sent only when Yes is pressed
        // there.
        ab.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dl = (AlertDialog) dialog;
                        new AlertDialog.Builder(dl.getContext())
                                .setMessage(
                                        getString(R.string.areyousureban))
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The ban result goes to the PROFILE_BAN_USER tag,
                                                // which the switch in processResponse has no case
                                                // for, so only the success check, error display and
                                                // notice counts apply.
                                                Handler handler = new Handler() {
                                                    @Override
                                                    public void handleMessage(
                                                            Message msg) {
                                                        switch (msg.what) {
                                                            case HttpConnection.DID_SUCCEED: // response body received
                                                                processResponse(
                                                                        (String) msg.obj,
                                                                        PROFILE_BAN_USER);

                                                                break;
                                                        }
                                                    }
                                                };
                                                // This replaces the stored request, so cancelling
                                                // the loading dialog would now flag the ban request.
                                                request = new HttpConnection(
                                                        handler, mainApp.cookieStore);
                                                request.addParam("cmd",
                                                        "ban_user");
                                                request.addParam("userid",
                                                        String.valueOf(profile.userID));
                                                // Finds the id for the chosen group name. With
                                                // groups {"8": "Banned"} and "Banned" chosen,
                                                // usergroupid=8 is sent; when nothing is selected no
                                                // key matches and the parameter is left out.
                                                if (mainApp.isVB() || mainApp.isMYBB()) {
                                                    Spinner sp = (Spinner) layout
                                                            .findViewById(R.id.banwheretomove);
                                                    String usergroup = (String) sp
                                                            .getSelectedItem();
                                                    // When two ids share a name, the first one the map's
                                                    // iteration reaches is used.
                                                    for (String key : ban_usergroups
                                                            .keySet()) {
                                                        if (ban_usergroups
                                                                .get(key)
                                                                .equals(usergroup)) {
                                                            request.addParam(
                                                                    "usergroupid",
                                                                    String.valueOf(key));
                                                            break;
                                                        }
                                                    }
                                                }
                                                Spinner liftSpinner = (Spinner) layout
                                                        .findViewById(R.id.banliftwhen);
                                                // The period code comes from the label shown in the
                                                // lift spinner; never, or any label not listed in
                                                // getBanTime, gives PERMANENT.
                                                request.addParam(
                                                        "period",
                                                        getBanTime((String) liftSpinner
                                                                .getSelectedItem()));
                                                // The reason is sent as typed, and may be empty.
                                                request.addParam(
                                                        "reason",
                                                        ((EditText) layout
                                                                .findViewById(R.id.banreason))
                                                                .getText()
                                                                .toString());
                                                request.post(mainApp.getForumData().get(
                                                        "forumURL")
                                                        + "/forumrunner/request.php");
                                            }
                                        }).setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                }).show();
                    }
                });
        ab.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        ab.show();
    }


    /**
     * The camera writes its photo to a fixed file at the root of external storage;
     * onActivityResult rebuilds the same path, so both names must stay equal.
     */
    private void doAvatarCamera() {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                Environment.getExternalStorageDirectory(), "ForumRunnerImage.jpg")));
        startActivityForResult(photoIntent, RESPONSE_CAMERA);
    }

    /**
     * Opens the media gallery; the chosen item's content URI comes back in the result intent.
     */
    private void doAvatarGallery() {
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESPONSE_PICKER);
    }

    /**
     * Resolves the chosen image to a file path, scales it when the forum set limits, uploads it
     * and reloads the profile. A cancelled pick or capture leaves fName null, and nothing is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        String fName = null;
        switch (requestCode) {
            case RESPONSE_PICKER:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // The gallery returns a content URI, so the file path is read from its DATA
                    // column in the first row.
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    fName = cursor.getString(columnIndex);
                    cursor.close();

                }
                break;
            case RESPONSE_CAMERA:
                if (resultCode == RESULT_OK) {
                    File f = new File(Environment.getExternalStorageDirectory(),
                            "ForumRunnerImage.jpg");
                    fName = f.toString();
                }
                break;
        }
        // Without resizing, the original file is uploaded as is.
        String scaledFile = fName;
        if (fName != null) {
            // Scaling runs when the forum asked for resizing or gave any limit.
            if (avatarResize || avatarMaxWidth > 0 || avatarMaxHeight > 0) {
                // Both limits set gives the smaller, e.g. 100 wide and 80 high gives 80; one limit
                // set gives that one, e.g. 0 and 120 gives 120.
                int maxSize = avatarMaxWidth > 0 && avatarMaxHeight > 0 ? Math.min(avatarMaxWidth, avatarMaxHeight) : Math.max(avatarMaxWidth, avatarMaxHeight);
                // Resizing asked for but both limits 0 gives 0 here, so the size falls back to 80.
                if (maxSize <= 0)
                    maxSize = 80;
                scaledFile = mainApp.scaleFile(fName, maxSize);
            }
            // Error and upload success are handled alike: hide the spinner and reload, so the
            // avatar shown matches whatever the server now holds.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case HttpConnection.DID_ERROR:
                        case HttpConnection.DID_UPLOAD_SUCCEED:
                            try {
                                dismissDialog(DIALOG_LOADING);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            doRefresh();
                            break;
                    }
                }
            };
            showDialog(DIALOG_LOADING);
            request = new HttpConnection(handler,
                    mainApp.cookieStore);
            request.addParam("cmd", "upload_avatar");
            // The file goes to the same endpoint with cmd upload_avatar, under the form field name
            // upload.
            request.upload(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php",
                    scaledFile, "upload");
        }

    }

    /**
     * Shared parser for every reply in this screen: it updates the notice counts, checks success,
     * then runs the branch picked by id. Any exception sends the URL and raw body to the error
     * reporter and shows a parse error, and in all cases it ends by trying to dismiss the loading
     * dialog.
     */
    public void processResponse(String response, final int id) {
        JSONObject json, data;

        try {
            json = new JSONObject(response);
            // PM and subscription counts are updated only for a logged-in user, with 0 when a
            // field is missing.
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
                DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
                DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
            }
            // A missing success field throws here and lands in the parse-error path, not in the
            // server-message path.
            if (json.getBoolean("success")) {
                data = json.getJSONObject("data");
                switch (id) {
                    case PROFILE_GET_PROFILE:
                        profile.avatarURL = data.optString("avatarurl");
                        profile.username = data.optString("username");
                        profile.joinDate = data.optString("joindate");
                        profile.posts = data.optString("posts");
                        // The trader line is set only when both fields are present and reads as
                        // the score, a comma, then the percent.
                        if (data.has("itrader_score") && data.has("itrader_percent"))
                            profile.iTrader = data.getString("itrader_score") + ", "
                                    + data.getString("itrader_percent");

                        final ImageView avatar = (ImageView) findViewById(R.id.avatar);
                        // The themed thumbnail frame is set as background first, so it shows while
                        // the image loads or after it fails.
                        avatar.setBackgroundResource(Theme.getThumbnailResource());
                        // The forum cookies for the avatar URL go to the image loader so it can
                        // fetch images behind a login; if the URL fails to parse, the cookie stays
                        // null and the load still runs.
                        if (data.has("avatarurl")) {
                            String cookie = null;
                            try {
                                cookie = mainApp.cookieStore
                                        .getCookieStringForURI(new URI(data
                                                .getString("avatarurl")));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // An immediate ERROR from bind and a later onImageError both end with
                            // the placeholder image.
                            if (imageLoader.bind(avatar,
                                    data.getString("avatarurl"),
                                    new ImageLoader.Callback() {

                                        @Override
                                        public void onImageLoaded(
                                                ImageView imageView, String url) {

                                        }

                                        @Override
                                        public void onImageError(
                                                ImageView imageView, String url,
                                                Throwable error) {
                                            imageView.setImageResource(R.drawable.noavatar);

                                        }
                                    }, cookie) == ImageLoader.BindResult.ERROR) {
                                avatar.setImageResource(R.drawable.noavatar);
                            }
                        } else
                            avatar.setImageResource(R.drawable.noavatar);
                        // The avatar limits are kept from every profile reply, even when upload is
                        // not allowed, and go into saved state for later uploads.
                        avatarResize = data.optBoolean("avatar_resize", false);
                        avatarMaxHeight = data.optInt("avatar_max_height", 0);
                        avatarMaxWidth = data.optInt("avatar_max_width", 0);
                        // The avatar becomes clickable only for the viewer's own profile, when
                        // logged in, and when the server allows avatar_upload.
                        if (profile.userID == -1
                                && DataManager.getInstance(mainApp).getLoggedIn()
                                && data.optBoolean("avatar_upload", false)) {
                            avatar.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(final View v) {
                                    // The camera is detected by opening and at once releasing it;
                                    // any exception counts as no camera, and the gallery opens
                                    // directly.
                                    boolean hasCamera = false;
                                    try {
                                        final Camera cam = Camera.open();
                                        cam.release();
                                        hasCamera = true;
                                    } catch (Exception e) {
                                    }
                                    if (!hasCamera)
                                        doAvatarGallery();
                                    else {
                                        new AlertDialog.Builder(
                                                v.getContext())
                                                .setTitle(getString(R.string.addattachment))
                                                .setItems(
                                                        new String[]{
                                                                getString(R.string.fromcamera),
                                                                getString(R.string.fromgallery)},
                                                        new DialogInterface.OnClickListener() {

                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int item) {
                                                                // Index 1 is the gallery and anything else the
                                                                // camera, matching the order of the two labels
                                                                // above.
                                                                if (item == 1) // Gallery
                                                                    doAvatarGallery();
                                                                else
                                                                    // Camera
                                                                    doAvatarCamera();
                                                            }
                                                        }).show();
                                    }

                                }
                            });
                        }
                        ((TextView) findViewById(R.id.username))
                                .setText(profile.username);
                        // Post count and join date are put into HTML format strings, so markup in
                        // the resources is rendered.
                        TextView postsView = (TextView) findViewById(R.id.posts);
                        postsView.setText(Html.fromHtml(MessageFormat.format(
                                getResources().getString(R.string.posts),
                                profile.posts)));
                        TextView joinDateView = (TextView) findViewById(R.id.joindate);
                        joinDateView.setText(Html.fromHtml(MessageFormat.format(
                                getResources().getString(R.string.joindate),
                                profile.joinDate)));
                        // The trader line shows only once a score has been stored.
                        if (profile.iTrader != null) {
                            ((TextView) findViewById(R.id.itrader))
                                    .setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.itrader)).setText(Html
                                    .fromHtml(MessageFormat
                                            .format(getResources().getString(R.string.itrader),
                                                    profile.iTrader)));
                        } else
                            ((TextView) findViewById(R.id.itrader))
                                    .setVisibility(View.GONE);
                        // The action list is rebuilt on each reply. Show threads appears only for
                        // isVB, isXEN, isMYBB or isIPB; show posts always appears; send message
                        // needs a positive user id and a login; ban also needs the server's ban
                        // flag.
                        ArrayList<String> profileItems = new ArrayList<String>();
                        final Resources r = getResources();
                        if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB() || mainApp.isIPB())
                            profileItems.add(r.getString(R.string.showthreads));
                        profileItems.add(r.getString(R.string.showposts));
                        if (profile.userID > 0 && DataManager.getInstance(mainApp).getLoggedIn())
                            profileItems.add(r.getString(R.string.sendmessage));
                        if (profile.userID > 0 && DataManager.getInstance(mainApp).getLoggedIn()
                                && data.optBoolean("ban", false))
                            profileItems.add(r.getString(R.string.banuser));
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                this, R.layout.profilerow,
                                profileItems.toArray(new String[]{}));

                        ListView list = (ListView) findViewById(R.id.list);
                        list.setAdapter(adapter);
                        // Clicks are matched by comparing the label text with the resource
                        // strings, so the four labels must differ from each other.
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                ListView lv = (ListView) parent;
                                ArrayAdapter<String> adapter = (ArrayAdapter<String>) lv
                                        .getAdapter();
                                // The list's context is this activity, and new screens are started
                                // from it.
                                ProfileActivity target = (ProfileActivity) lv
                                        .getContext();
                                String selection = adapter
                                        .getItem(position);

                                if (selection.equals(r.getString(R.string.showthreads))) {
                                    Intent i = new Intent(target,
                                            ForumBrowserActivity.class);

                                    // search results page
                                    i.putExtra("pageType", 2);
                                    Search criteria = new Search();
                                    // isPHPBB uses the plain search command, the other four use
                                    // search_finduser; any other platform sends no cmd.
                                    if (mainApp.isPHPBB())
                                        criteria.criteria
                                                .put("cmd", "search");
                                    else if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB() || mainApp.isIPB()) {
                                        criteria.criteria
                                                .put("cmd",
                                                        "search_finduser");
                                        // starteronly=1 with showposts=0 asks for threads started
                                        // by the member, listed as threads.
                                        criteria.criteria.put("starteronly", "1");
                                    }
                                    if (profile.userID > 0)
                                        criteria.criteria
                                                .put("userid", String.valueOf(profile.userID));
                                    // The criteria object travels in the intent, so Search must be
                                    // Serializable or Parcelable for putExtra to accept it.
                                    criteria.criteria.put("showposts", "0");
                                    i.putExtra("searchCriteria", criteria);
                                    i.putExtra("forumName", MessageFormat.format(r
                                            .getString(R.string.allthreadsstartedby),
                                            profile.username));

                                    target.startActivity(i);
                                } else if (selection
                                        .equals(r.getString(R.string.showposts))) {
                                    Intent i = new Intent(target,
                                            ForumBrowserActivity.class);

                                    // search results page
                                    i.putExtra("pageType", 2);
                                    Search criteria = new Search();
                                    if (mainApp.isPHPBB())
                                        criteria.criteria
                                                .put("cmd", "search");
                                    else if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB() || mainApp.isIPB()) {
                                        criteria.criteria
                                                .put("cmd",
                                                        "search_finduser");
                                        // starteronly=0 with showposts=1 asks for every post by
                                        // the member, shown as posts rather than threads.
                                        criteria.criteria.put("starteronly", "0");
                                    }
                                    if (profile.userID > 0)
                                        criteria.criteria
                                                .put("userid", String.valueOf(profile.userID));
                                    criteria.criteria.put("showposts", "1");

                                    i.putExtra("searchCriteria", criteria);
                                    i.putExtra("forumName", MessageFormat.format(r
                                            .getString(R.string.allpostsby),
                                            profile.username));

                                    target.startActivity(i);
                                } else if (selection.equals(r.getString(R.string.sendmessage))) {
                                    Intent i = new Intent(target, EditorActivity.class);
                                    // private message editor, IPB/XenForo variant uses its own type
                                    if (mainApp.isIPB() || mainApp.isXEN())
                                        i.putExtra("editorType", 5);
                                    else
                                        i.putExtra("editorType", 2);
                                    // A private message gets no attachments; the member's name is
                                    // filled in as the recipient.
                                    i.putExtra("canAttach", false);
                                    i.putExtra("recipients", profile.username);

                                    target.startActivity(i);
                                } else if (selection.equals(r.getString(R.string.banuser))) {
                                    // isVB and isMYBB first fetch ban groups, which reach doBan
                                    // through PROFILE_GET_BAN; other platforms open the form at
                                    // once without a group list.
                                    if (mainApp.isVB() || mainApp.isMYBB())
                                        requestBanInformation();
                                    else
                                        doBan(null);
                                }
                            }
                        });

                        break;
                    case PROFILE_GET_BAN:
                        // The whole reply is passed on because doBan reads data and ban_usergroups
                        // from it.
                        doBan(json);
                        break;
                }
            } else {
                // A reply with success false shows the server's message; if message is missing,
                // the exception takes the parse-error path below.
                new AlertDialog.Builder(this).setTitle(getString(R.string.error))
                        .setPositiveButton(R.string.ok, null).setMessage(json.getString("message")).show();
            }
        } catch (Exception e) {
            // The request URL and raw body are attached to a silent error report, which does not
            // crash the app.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);
            new AlertDialog.Builder(this).setTitle(getString(R.string.error))
                    .setPositiveButton(R.string.ok, null)
                    .setMessage(getString(R.string.parseerror)).show();
            e.printStackTrace();
        }
        // Runs after success, failure and parse errors alike; when the dialog is not showing, the
        // exception is caught and printed.
        try {
            dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a lift-time label back into the server's period code by comparing it with each
     * localized string. The eight-days label gives D_8, one month M_1, one year Y_1; never, or no
     * match, keeps PERMANENT.
     */
    private String getBanTime(String when) {
        String period = "PERMANENT";
        if (when.equals(getString(R.string.oneday)))
            period = "D_1";
        else if (when.equals(getString(R.string.twodays)))
            period = "D_2";
        else if (when.equals(getString(R.string.threedays)))
            period = "D_3";
        else if (when.equals(getString(R.string.fourdays)))
            period = "D_4";
        else if (when.equals(getString(R.string.fivedays)))
            period = "D_5";
        else if (when.equals(getString(R.string.sixdays)))
            period = "D_6";
        else if (when.equals(getString(R.string.sevendays)))
            period = "D_7";
        else if (when.equals(getString(R.string.eightdays)))
            period = "D_8";
        else if (when.equals(getString(R.string.tendays)))
            period = "D_10";
        else if (when.equals(getString(R.string.twoweeks)))
            period = "D_14";
        else if (when.equals(getString(R.string.threeweeks)))
            period = "D_21";
        else if (when.equals(getString(R.string.onemonth)))
            period = "M_1";
        else if (when.equals(getString(R.string.twomonths)))
            period = "M_2";
        else if (when.equals(getString(R.string.threemonths)))
            period = "M_3";
        else if (when.equals(getString(R.string.fourmonths)))
            period = "M_4";
        else if (when.equals(getString(R.string.fivemonths)))
            period = "M_5";
        else if (when.equals(getString(R.string.sixmonths)))
            period = "M_6";
        else if (when.equals(getString(R.string.oneyear)))
            period = "Y_1";
        else if (when.equals(getString(R.string.twoyears)))
            period = "Y_2";

        return period;
    }

    /**
     * Profile fields kept across re-creation; userID comes from the intent, and processResponse
     * fills the rest.
     */
    public static class ProfileItem implements Serializable {
        /**
         * Fixed serial version so a saved Bundle can be read back into this class.
         */
        private static final long serialVersionUID = 1771721L;
        public String avatarURL;
        public String username;
        public String joinDate;
        public String posts;
        /**
         * Stays null until a reply carries both trader fields; the trader view is hidden while it
         * is null.
         */
        public String iTrader;
        /**
         * -1 marks the viewer's own profile; a positive value names another member and is sent as
         * userid.
         */
        public int userID;
    }
}
