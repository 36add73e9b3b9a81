/*
 * Asks the user for a page number, showing the highest page in the prompt. When OK is pressed, a
 * non-blank entry is passed to OnChangePageListener.changePage; Cancel adds no action.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;

public class PagerDialog extends AlertDialog {
	private Context context;
	private static volatile ForumRunnerApplication mainApp;
	private final OnChangePageListener listener;
	/**
	 * maxPage only fills the prompt text; for example, 12 formats the enterpage string with "12".
	 * The entered number is not compared with it here.
	 */
	public PagerDialog(Context context, int maxPage, OnChangePageListener changePageListener) {		
		super(context);
		this.context = context;

		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		final View pagerDialogView = LayoutInflater.from(context).inflate(R.layout.pagerdialog, null);
		listener = changePageListener;
		setView(pagerDialogView);
		TextView pageText = (TextView) pagerDialogView.findViewById(R.id.page_text);
		pageText.setText(MessageFormat.format(context.getString(R.string.enterpage), String.valueOf(maxPage)));

		this.setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String page = ((EditText) pagerDialogView.findViewById(R.id.page_edit)).getText().toString();
				// Blank input skips the callback. Non-blank text goes to Integer.valueOf
				// untrimmed, so it must be a plain integer for the call to succeed.
				if (page.trim().length() > 0) {
					listener.changePage(Integer.valueOf(page));
				}
			}
		});

		this.setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});			

	}

	/**
	 * Receives the page number parsed from the entry.
	 */
	public interface OnChangePageListener {
		public void changePage(int page);
	}
}
