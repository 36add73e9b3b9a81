/*
 * Lists the attachments of a post being written and uploads new ones. The application's shared
 * attachment list fills the adapter. Picking a gallery image scales it, adds it to the adapter and
 * uploads it to the current forum. Pressing inline on an attachment returns its tag to the caller
 * and closes the screen. The forum, thread and message start time come from the launching intent.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.AttachmentsAdapter;
import net.dradebex.android.forumrunner.data.Attachment;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

public class AttachmentsActivity extends Activity {
	private static final int RESPONSE_PICKER = 1;
	private static volatile ForumRunnerApplication mainApp;
	private AttachmentsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();
		setContentView(R.layout.attachmentslist);
		((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_left)).setText(getString(R.string.attachments));

		adapter = new AttachmentsAdapter(this, new AttachmentsAdapter.OnInlinePressed() {
			public void inlinePressed(int attachmentId) {
				// Result code 3 carries the tag, for example [ATTACH]42[/ATTACH] for attachment
				// 42.
				setResult(3, new Intent().putExtra("inlineText", "[ATTACH]" + attachmentId + "[/ATTACH]"));
				finish();
			}
		});
		// These are -1 when the caller gave no forum or thread; the upload omits IDs that are not
		// positive.
		adapter.forumID = getIntent().getIntExtra("forumID", -1);
		adapter.threadID = getIntent().getIntExtra("threadID", -1);
		adapter.messageStartTime = getIntent().getLongExtra("messageStartTime", 0);

		// Created here on first use, so later instances share the same list.
		if (mainApp.attachments == null) {
			mainApp.attachments = new ArrayList<Attachment>();
		}
		for (Attachment a : mainApp.attachments) {
			adapter.addAttachment(a);
		}
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
	}

	public void onAddAttachmentSelected() {
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESPONSE_PICKER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Ignores other requests, a cancelled pick and a missing result.
		if (requestCode != RESPONSE_PICKER || resultCode != RESULT_OK || imageReturnedIntent == null)
			return;

		Uri selectedImage = imageReturnedIntent.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Resolves the picked content URI to a file path through the media DATA column; if no row
		// or path is found, nothing is added.
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor == null)
			return;
		String fName = null;
		if (cursor.moveToFirst())
			fName = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
		cursor.close();
		if (fName == null)
			return;

		// Passing 0 makes scaleFile use the attachmentQuality setting; the scaled copy's path is
		// both listed and uploaded.
		String scaledFile = mainApp.scaleFile(fName, 0);
		Attachment a = new Attachment();
		a.filename = scaledFile;
		// Listed with ID 0 before the upload starts; the upload reports to the adapter's progress
		// handler.
		a.attachmentID = 0;
		adapter.addAttachment(a);

		HttpConnection request = new HttpConnection(adapter.progressHandler, mainApp.cookieStore);
		// Attachment upload: cmd=upload_attachment with forumid, threadid (when > 0) and poststarttime; file part "attachment".
		request.addParam("cmd", "upload_attachment");
		if (adapter.forumID > 0)
			request.addParam("forumid", String.valueOf(adapter.forumID));
		if (adapter.threadID > 0)
			request.addParam("threadid", String.valueOf(adapter.threadID));
		request.addParam("poststarttime", String.valueOf(adapter.messageStartTime));
		// Uploads to the current forum's own request.php, not to the central service.
		request.upload(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php", scaledFile);
	}

}
