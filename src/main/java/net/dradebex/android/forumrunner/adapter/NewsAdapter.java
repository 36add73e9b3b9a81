/*
 * Shows a news list that mixes NewsArticle rows and TextButton rows. textButtonSet records which
 * positions hold text buttons, and getItemViewType, isEnabled and getView all decide the row kind
 * from that set rather than from the item's class. Article thumbnails are loaded through
 * ImageLoader with cookies taken from the application's cookie store, and the icon is hidden when
 * there is no image or loading fails. A text button's Button calls onLoadMoreSelected on the
 * NewsActivity that owns the row. Items are only appended or removed from the end, which keeps the
 * recorded positions valid.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.NewsActivity;
import net.dradebex.android.forumrunner.data.NewsArticle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.Theme;

public class NewsAdapter extends BaseAdapter {
	private static final int TYPE_ARTICLE = 0;
	private static final int TYPE_TEXTBUTTON = 1;
	/**
	 * This must equal the number of row kinds so that recycled views are kept apart by type.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_TEXTBUTTON + 1;

	private ArrayList<Object> listData;
	/**
	 * Holds positions, autoboxed to Integer. They stay correct only because items are added at the
	 * end and removed only from the end.
	 */
	private TreeSet<Number> textButtonSet;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	private volatile ForumRunnerApplication mainApp;

	public NewsAdapter(Context context) {
		super();

		listData = new ArrayList<Object>();
		textButtonSet = new TreeSet<Number>();
		imageLoader = ImageLoader.get(context);
		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		return textButtonSet.contains(position) ? TYPE_TEXTBUTTON : TYPE_ARTICLE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row, so text-button rows cannot be
		// clicked as list items. Their own Button still takes clicks.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ARTICLE;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public Button textButton;
		public ImageView newsIcon;
		public TextView newsTitle;
		public TextView newsSummary;
		public TextView newsDate;
		public TextView textButtonLine1;
		public TextView textButtonLine2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder;

		// The holder has fields for both kinds, but only the fields for this row's kind are
		// filled. The other kind's fields stay null.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ARTICLE:
				convertView = inflater.inflate(R.layout.newsarticle, parent, false);
				convertView.setBackgroundResource(Theme.getListBackgroundResource());

				holder.newsIcon = (ImageView)convertView.findViewById(R.id.icon);
				holder.newsTitle = (TextView)convertView.findViewById(R.id.title);
				holder.newsSummary = (TextView)convertView.findViewById(R.id.summary);
				holder.newsDate = (TextView)convertView.findViewById(R.id.date);
				break;
			case TYPE_TEXTBUTTON:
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
		case TYPE_ARTICLE:
			NewsArticle article = (NewsArticle)getItem(position);

			// A null or empty thumbnail URL hides the icon without trying to load it.
			if (article.newsThumbnail != null && article.newsThumbnail.length() > 0) {
				holder.newsIcon.setVisibility(View.VISIBLE);
				holder.newsIcon.setBackgroundResource(Theme.getThumbnailResource());
				// If the URL cannot be parsed or the cookie lookup throws, the error is logged and
				// the image is still requested without cookies.
				String cookieString = null;
				try {
					cookieString = mainApp.cookieStore
							.getCookieStringForURI(new URI(article.newsThumbnail));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The icon is hidden in two cases: when bind reports ERROR straight away, and when
				// the load later fails through onImageError.
				if (imageLoader.bind(holder.newsIcon,
						article.newsThumbnail, new ImageLoader.Callback() {
							@Override
							public void onImageLoaded(ImageView imageView, String url) { }

							@Override
							public void onImageError(ImageView imageView, String url, Throwable error) {
								imageView.setVisibility(View.GONE);
							}
						}, cookieString) == ImageLoader.BindResult.ERROR) {
					holder.newsIcon.setVisibility(View.GONE);
				}
			} else {
				holder.newsIcon.setVisibility(View.GONE);
			}

			setText(holder.newsTitle, article.newsTitle);
			setText(holder.newsSummary, article.newsSummary);
			setText(holder.newsDate, article.newsDate);
			break;
		case TYPE_TEXTBUTTON:
			TextButton tb = (TextButton)getItem(position);

			// A null buttonText hides the button. The click listener is set again on every bind
			// because the row may be recycled.
			if (tb.buttonText != null) {
				holder.textButton.setVisibility(View.VISIBLE);
				holder.textButton.setText(tb.buttonText);
				holder.textButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's context is cast to NewsActivity, so this adapter only works
						// inside that activity. Any other context throws ClassCastException on
						// click.
						NewsActivity news = (NewsActivity)v.getContext();
						news.onLoadMoreSelected();
					}
				});
			} else {
				holder.textButton.setVisibility(View.GONE);
			}

			setText(holder.textButtonLine1, tb.line1);
			setText(holder.textButtonLine2, tb.line2);
			break;
		}

		return convertView;
	}

	/**
	 * Only null hides the view. An empty string still shows it, just with no text.
	 */
	private void setText(TextView view, String text) {
		if (text != null) {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
			view.setTextSize(Theme.getFontSize());
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void addArticle(NewsArticle item) {
		listData.add(item);
		notifyDataSetChanged();
	}

	public void addTextButton(TextButton item) {
		listData.add(item);
		// Records the index of the item just appended. For example, after 10 articles the button
		// is at position 10.
		textButtonSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}

	/**
	 * Items that are neither NewsArticle nor TextButton are ignored without notice.
	 */
	public void add(Object item) {
		if (item instanceof NewsArticle)
			addArticle((NewsArticle)item);
		else if (item instanceof TextButton)
			addTextButton((TextButton)item);
	}

	public void removeLast() {
		if (listData.size() > 0) {
			int last = listData.size() - 1;

			// TreeSet.remove boxes the index and removes it as a value, while
			// ArrayList.remove(int) removes by index. For example, with 10 articles and a button
			// at 10, both calls drop the button, so the next article added at 10 is drawn as an
			// article.
			textButtonSet.remove(last);
			listData.remove(last);

			notifyDataSetChanged();
		}
	}
}
