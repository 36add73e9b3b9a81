/*
 * Backs a category browser list that mixes three row kinds, categories, text-button rows and
 * section titles, all kept in one list in the order they were added. The kind of each position is
 * recorded when the item is added by putting its index into one of two sorted sets; an index in
 * neither set counts as a category. getView inflates and caches one layout per kind and binds the
 * item, loading category icons through ImageLoader with cookies from the application's cookie
 * store and falling back to a folder icon. A text-button row's button calls back into
 * CategoryBrowserActivity to load more.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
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
import net.dradebex.android.forumrunner.activity.CategoryBrowserActivity;
import net.dradebex.android.forumrunner.data.Category;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

public class CategoryAdapter extends BaseAdapter {
	private static final int TYPE_CATEGORY = 0;
	private static final int TYPE_TEXTBUTTON = 1;
	private static final int TYPE_SECTIONTITLE = 2;
	private static final int TYPE_MAX_COUNT = TYPE_SECTIONTITLE + 1;

	private ArrayList<Object> listData;
	/**
	 * Indices into listData for text-button rows and section titles; they line up only while items
	 * are appended and removed from the end, as removeLast does.
	 */
	private TreeSet<Number> textButtonSet;
	private TreeSet<Number> sectionTitleSet;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	private volatile ForumRunnerApplication mainApp;

	public CategoryAdapter(Context context) {
		super();

		listData = new ArrayList<Object>();
		textButtonSet = new TreeSet<Number>();
		sectionTitleSet = new TreeSet<Number>();
		imageLoader = ImageLoader.get(context);
		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The text-button set is checked first. After adding a category, a section title and a
		// category, sectionTitleSet holds {1}, so position 1 is a section title and positions 0
		// and 2 are categories.
		return textButtonSet.contains(position) ? TYPE_TEXTBUTTON :
				sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE : TYPE_CATEGORY;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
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
	
	/**
	 * Shared by all three row kinds; only the fields for the row's kind are filled.
	 */
	public static class ViewHolder {
		public Button textButton;
		public ImageView categoryIcon;
		public TextView categoryTitle;
		public TextView categoryDescription;
		public TextView textButtonLine1;
		public TextView textButtonLine2;
		public TextView sectionTitleText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_CATEGORY:
				convertView = inflater.inflate(R.layout.category, parent, false);
				
				holder.categoryTitle = (TextView)convertView.findViewById(R.id.name);
				holder.categoryDescription = (TextView)convertView.findViewById(R.id.description);
				holder.categoryIcon = (ImageView)convertView.findViewById(R.id.categoryicon);
				break;
			case TYPE_TEXTBUTTON:
				convertView = inflater.inflate(R.layout.textbutton, parent, false);
				
				holder.textButton = (Button)convertView.findViewById(R.id.button);
				holder.textButtonLine1 = (TextView)convertView.findViewById(R.id.line1);
				holder.textButtonLine2 = (TextView)convertView.findViewById(R.id.line2);
				break;
			case TYPE_SECTIONTITLE:
				convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
				
				// The header color is applied only when a view is inflated, so recycled section
				// rows keep the color they were built with; Color.parseColor throws
				// IllegalArgumentException on a string it cannot parse.
				if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
					convertView.setBackgroundColor(
							Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
				}
				holder.sectionTitleText = (TextView)convertView.findViewById(R.id.sectiontitle);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		switch (type) {
		case TYPE_CATEGORY:
			Category category = (Category)getItem(position);
			
			holder.categoryIcon.setBackgroundResource(Theme.getThumbnailResource());
			if (category.categoryIconURL != null
					&& category.categoryIconURL.length() > 0) {
				// Stays null if the URL cannot be parsed or the lookup fails, and the image is
				// then requested without cookies.
				String cookieString = null;
				try {
					cookieString = mainApp.cookieStore
							.getCookieStringForURI(new URI(category.categoryIconURL));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failure reported at bind time (BindResult.ERROR) and one reported later
				// through onImageError both end in the folder icon.
				if (imageLoader.bind(holder.categoryIcon,
						category.categoryIconURL, new ImageLoader.Callback() {
							@Override
							public void onImageLoaded(ImageView imageView, String url) { }
							
							@Override
							public void onImageError(ImageView imageView, String url, Throwable error) {
								imageView.setImageResource(R.drawable.folder);
							}
						}, cookieString) == ImageLoader.BindResult.ERROR) {
					holder.categoryIcon.setImageResource(R.drawable.folder);
				}
			} else {
				holder.categoryIcon.setImageResource(R.drawable.folder);
			}
			
			// The title view may be absent from the inflated layout, so it is checked before use.
			if (holder.categoryTitle != null) {
				holder.categoryTitle.setText(category.categoryName);
				holder.categoryTitle.setTextSize(Theme.getFontSize());
			}
			
			if (holder.categoryDescription != null && category.categoryDescription != null) {
				holder.categoryDescription.setVisibility(View.VISIBLE);
				holder.categoryDescription.setText(category.categoryDescription);
				holder.categoryDescription.setTextSize(Theme.getFontSize());
			} else {
				holder.categoryDescription.setVisibility(View.GONE);
			}
			break;
		case TYPE_TEXTBUTTON:
			TextButton tb = (TextButton)getItem(position);

			if (tb.buttonText != null) {
				holder.textButton.setVisibility(View.VISIBLE);
				holder.textButton.setText(tb.buttonText);
				// The listener is replaced on every bind; the row's context must be a
				// CategoryBrowserActivity, or the cast throws ClassCastException.
				holder.textButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CategoryBrowserActivity browser = (CategoryBrowserActivity)v.getContext();
						browser.onLoadMoreSelected();
					}
				});
			} else {
				holder.textButton.setVisibility(View.GONE);
			}

			if (tb.line1 != null) {
				holder.textButtonLine1.setVisibility(View.VISIBLE);
				holder.textButtonLine1.setText(tb.line1);
			} else {
				holder.textButtonLine1.setVisibility(View.GONE);
			}

			if (tb.line2 != null) {
				holder.textButtonLine2.setVisibility(View.VISIBLE);
				holder.textButtonLine2.setText(tb.line2);
			} else {
				holder.textButtonLine2.setVisibility(View.GONE);
			}
			break;
		case TYPE_SECTIONTITLE:
			SectionTitle sectionTitle = (SectionTitle)getItem(position);
			if (sectionTitle.title != null) {
				holder.sectionTitleText.setVisibility(View.VISIBLE);
				holder.sectionTitleText.setText(sectionTitle.title);
			} else {
				holder.sectionTitleText.setVisibility(View.GONE);
			}
			break;
		}

		return convertView;
	}
	
	public void addCategory(Category item) {
		listData.add(item);
		notifyDataSetChanged();
	}
	
	public void addTextButton(TextButton item) {
		listData.add(item);
		// The new item's index is size - 1: after 4 items the button lands at index 4, which is
		// recorded in the set.
		textButtonSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addSectionTitle(SectionTitle item) {
		listData.add(item);
		sectionTitleSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	/**
	 * Objects of any other type are ignored without error.
	 */
	public void add(Object item) {
		if (item instanceof Category)
			addCategory((Category)item);
		else if (item instanceof TextButton)
			addTextButton((TextButton)item);
		else if (item instanceof SectionTitle)
			addSectionTitle((SectionTitle)item);
	}

	public void remove(int position) {
		listData.remove(position);
		notifyDataSetChanged();
	}
	
	public void removeLast() {
		if (listData.size() > 0) {
			int last = listData.size() - 1;

			// The index leaves its set before the item is removed, so a later item appended at the
			// same index is not taken for the old kind.
			if (getItemViewType(last) == TYPE_TEXTBUTTON)
				textButtonSet.remove(last);
			else if (getItemViewType(last) == TYPE_SECTIONTITLE)
				sectionTitleSet.remove(last);
			listData.remove(last);

			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the list from the end, so both sets are cleared index by index along the way.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
}
