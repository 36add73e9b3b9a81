/*
 * Feeds a list view with attachment rows followed by one trailing "add attachment" button row.
 * Uploads report through progressHandler: progress messages update the matching Attachment's
 * percentage by filename. The final result either stores the server's attachment id and adds the
 * item to the application-wide attachments collection, or drops the item from both lists and shows
 * an error dialog. Rows with a positive attachment id show delete and inline buttons; delete posts
 * a request and removes the item from both collections when the reply arrives. The add button
 * calls back into the hosting AttachmentsActivity.
 */
package net.dradebex.android.forumrunner.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.AttachmentsActivity;
import net.dradebex.android.forumrunner.data.Attachment;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class AttachmentsAdapter extends BaseAdapter {
	// Sent along with delete requests when they are set.
	public int forumID;
	public int threadID;
	/**
	 * Each of these three is added to the delete request only when greater than zero;
	 * messageStartTime goes out as "poststarttime".
	 */
	public long messageStartTime;

	public static final int TYPE_ATTACHMENT = 0;
	public static final int TYPE_ADDBUTTON = 1;
	/**
	 * Two view types, so the list recycles attachment rows and the button row separately and
	 * getView can trust a recycled view's holder.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ADDBUTTON + 1;
	
	/**
	 * Empty marker returned by getItem for the button position; a fresh instance each call, so two
	 * calls never return the same object.
	 */
	private class AddButton {}

	// Receives upload progress and upload results.
	public Handler progressHandler;

	/**
	 * Static, so every adapter instance shares whatever the most recent constructor stored.
	 */
	private volatile static ForumRunnerApplication mainApp;

	/**
	 * Holds attachments only; the button is not stored but derived from position == size.
	 */
	private ArrayList<Object> listData;

	private LayoutInflater inflater;

	private OnInlinePressed onInlinePressed;

	public interface OnInlinePressed {
		public void inlinePressed(int attachmentId);
	}

	public AttachmentsAdapter(final Context context, OnInlinePressed onInlinePressed) {
		super();

		listData = new ArrayList<Object>();

		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.onInlinePressed = onInlinePressed;
		// A no-argument Handler binds to the constructing thread's Looper, so the adapter must be
		// built on a thread that has one, and messages are handled on it.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_PROGRESS: // upload progress
					Bundle data = (Bundle)msg.obj;
					
					// Every row whose filename matches gets the percentage, and the list is
					// refreshed once per match.
					for (int i = 0; i < getCount(); i++) {
						if (getItemViewType(i) == TYPE_ATTACHMENT) {
							Attachment a = (Attachment)getItem(i);
							
							if (a.filename.equals(data.getString("filename"))) {
								a.progress = data.getLong("percentage");
								
								notifyDataSetChanged();
							}
						}
					}
					
					break;
					
				case HttpConnection.DID_UPLOAD_SUCCEED: // upload result
					data = (Bundle)msg.obj;
					// j is declared outside the loop so both failure paths can remove the item at
					// the position where it was found.
					int j = 0;
					Attachment a = null;
					for (; j < getCount(); j++) {
						if (getItemViewType(j) == TYPE_ATTACHMENT
								&& ((Attachment)getItem(j)).filename.equals(data.getString("filename"))) {
							a = (Attachment)getItem(j);
							break;
						}
					}
					if (a == null)
						break; // the attachment left the list while it uploaded

					try {
						JSONObject json = new JSONObject(data.getString("result"));
						if (json.getBoolean("success")) {
							// A missing "attachmentid" yields -1, which fails the > 0 test in
							// getView, so the row keeps its progress layout, now at 100, instead
							// of showing delete and inline buttons.
							a.attachmentID = json.getJSONObject("data").optInt("attachmentid", -1);
							a.progress = 100;
							mainApp.attachments.add(a);
							
							notifyDataSetChanged();
						} else {
							// Remove the attachment from the global collection
							// and from this list
							if (a != null) {
								mainApp.attachments.remove(a);
								remove(j);
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.error))
							.setPositiveButton(R.string.ok, null)
							.setMessage(json.getString("message"));
							builder.show();
						}
					} catch (Exception e) {
						// See above
						if (a != null) {
							mainApp.attachments.remove(a);
							remove(j);
						}
						
						// Reached on unparseable JSON or a missing "success", "data" or "message"
						// key; the raw response is attached to the silent crash report before it
						// is sent.
						ErrorReporter.getInstance().addCustomData("BADJSON", data.getString("result"));
						ErrorReporter.getInstance().handleSilentException(e);

						AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.error))
						.setPositiveButton(R.string.ok, null)
						.setMessage(context.getString(R.string.parseerror));
						builder.show();

						e.printStackTrace();
					}
					break;
				}
			}
		};
	}

	@Override
	public int getItemViewType(int position) {
		// The position one past the last attachment is the button: with 3 attachments, positions 0
		// to 2 are attachments and 3 is the button.
		return position == listData.size() ? TYPE_ADDBUTTON : TYPE_ATTACHMENT;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// Add one for our "add attachment" button
		return listData.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == listData.size() ? new AddButton() : listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when an earlier item is removed.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * One holder class serves both row types; only the fields for the row's type are filled, the
	 * others stay null.
	 */
	public static class ViewHolder {
		// Attachment items
		public Button delete;
		public Button inline;
		public ImageView image;
		public ProgressBar progress;
		public TextView text;
		
		// TextButton items
		public Button textButton;
		public TextView textButtonLine1;
		public TextView textButtonLine2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ATTACHMENT:
				convertView = inflater.inflate(R.layout.attachmentrow, parent, false);
				
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.delete = (Button)convertView.findViewById(R.id.deletebutton);
				holder.inline = (Button)convertView.findViewById(R.id.inlinebutton);
				break;
			case TYPE_ADDBUTTON:
				convertView = inflater.inflate(R.layout.textbutton, parent, false);
				
				holder.textButton = (Button)convertView.findViewById(R.id.button);
				holder.textButtonLine1 = (TextView)convertView.findViewById(R.id.line1);
				holder.textButtonLine2 = (TextView)convertView.findViewById(R.id.line2);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		switch (type) {
		case TYPE_ATTACHMENT:
			holder.image.setBackgroundResource(Theme.getThumbnailResource());
			final Attachment attachment = (Attachment)getItem(position);
			// The full file is decoded on every bind, on the calling thread, then scaled to
			// 150x150 without keeping its aspect ratio.
			Bitmap bitmap = BitmapFactory.decodeFile(attachment.filename);
			if (bitmap != null) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
				holder.image.setImageBitmap(scaledBitmap);
				// The scaled bitmap may be the original one when no scaling was needed
				if (scaledBitmap != bitmap)
					bitmap.recycle();
			} else {
				// a missing file or one that is no image shows no thumbnail
				holder.image.setImageBitmap(null);
			}

			// Ids above zero mark finished uploads; 0 or -1 leave the row showing progress.
			if (attachment.attachmentID > 0) {
				holder.text.setVisibility(View.GONE);
				holder.progress.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
				holder.inline.setVisibility(View.VISIBLE);
				// The id travels in the button tag so the click handlers read it from the view
				// they receive.
				holder.delete.setTag(attachment.attachmentID);
				holder.inline.setTag(attachment.attachmentID);
				
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reply carries the id back, and removal searches by id rather than
						// position because positions may shift while the request runs.
						HttpConnection request = new HttpConnection(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case HttpConnection.DID_SUCCEED_RETURN: // delete result
									Bundle data = (Bundle)msg.obj;
									int attachmentId = Integer.valueOf(data.getString("attachmentid"));
									
									for (int i = 0; i < getCount(); i++) {
										if (getItemViewType(i) == TYPE_ATTACHMENT) {
											Attachment a = (Attachment)getItem(i);

											if (a.attachmentID == attachmentId) {
												mainApp.attachments.remove(a);
												remove(i);
												// Only the first attachment with that id is removed.
												break;
											}
										}
									}

									break;
								}
							}
						}, mainApp.cookieStore);

						request.addParam("cmd", "delete_attachment");
						request.addParam("attachmentid", String.valueOf(v.getTag()));
						
						if (forumID > 0)
							request.addParam("forumid", String.valueOf(forumID));
						if (threadID > 0)
							request.addParam("threadid", String.valueOf(threadID));
						if (messageStartTime > 0)
							request.addParam("poststarttime", String.valueOf(messageStartTime));
						
						// The request goes to a fixed path under the forum's base URL.
						request.postReturn(mainApp.getForumData().get("forumURL")
								+ "/forumrunner/request.php");
					}
				});
				
				holder.inline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Integer tag set on this button is unboxed to the int the callback
						// takes.
						onInlinePressed.inlinePressed((Integer)v.getTag());
					}
				});
			} else {
				holder.text.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
				holder.inline.setVisibility(View.GONE);
				// The bar takes the percentage cut to int, while the text shows the long value,
				// e.g. 42 gives a bar at 42 and "42%".
				holder.progress.setProgress((int)attachment.progress);
				holder.text.setText(String.valueOf(attachment.progress) + "%");
			}
			break;
		case TYPE_ADDBUTTON:
			holder.textButton.setText(mainApp.getString(R.string.addattachment));
			holder.textButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's context must be an AttachmentsActivity; any other context throws
					// ClassCastException here.
					AttachmentsActivity activity = (AttachmentsActivity)v.getContext();
					activity.onAddAttachmentSelected();
				}
			});
			holder.textButtonLine1.setVisibility(View.GONE);
			holder.textButtonLine2.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}
	
	public void addAttachment(Attachment item) {
		listData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Anything that is not an Attachment is ignored without error.
	 */
	public void add(Object item) {
		if (item instanceof Attachment)
			addAttachment((Attachment)item);
	}

	public void remove(int position) {
		listData.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Does nothing on an empty list, and never touches the button row, which is not stored.
	 */
	public void removeLast() {
		if (listData.size() > 0) {
			int last = listData.size() - 1;
			remove(last);
		}
	}

	/**
	 * Removes items one by one from the end, refreshing the list after each removal.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
}
