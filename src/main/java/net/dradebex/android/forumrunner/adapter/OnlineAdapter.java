/*
 * Backs a list of online users: callers append Online records through add or addOnline, and
 * getView turns each record into a row showing the user's name and an avatar. The avatar is
 * fetched by ImageLoader together with the cookies the application holds for that avatar URL.
 * Every change to the backing list calls notifyDataSetChanged so the attached list redraws. Rows
 * are recycled through a ViewHolder kept in each row view's tag, so child views are looked up by
 * id only when a row is first inflated.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Online;
import net.dradebex.android.forumrunner.utils.Theme;

public class OnlineAdapter extends BaseAdapter {
	private static final int TYPE_ONLINE = 0;
	/**
	 * Only one row layout exists, so the view type count is 1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ONLINE + 1;
	
	/**
	 * Static, so all adapter instances share it; each constructor stores the application context
	 * here, and getView uses it to reach the cookie store.
	 */
	private static volatile ForumRunnerApplication mainApp;
		
	private ArrayList<Object> listData;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	
	public OnlineAdapter(Context context) {
		listData = new ArrayList<Object>();
		imageLoader = ImageLoader.get(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainApp = (ForumRunnerApplication)context.getApplicationContext();
	}
	
	@Override
	public int getItemViewType(int position) {
		return TYPE_ONLINE;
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
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = this.getItemViewType(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			switch (type) {
			case TYPE_ONLINE:
				convertView = inflater.inflate(R.layout.onlinerow, parent, false);
				convertView.setBackgroundResource(Theme.getListBackgroundResource());
				
				holder.userName = (TextView)convertView.findViewById(R.id.username);
				holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				
				break;
			}
			
			// The holder stored in the tag is what the else branch reads back when the framework
			// passes in a recycled row, so both branches end with a filled holder.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		switch (type) {
			case TYPE_ONLINE:
				Online online = (Online)getItem(position);
				
				holder.avatar.setBackgroundResource(Theme.getThumbnailResource());
				// Only a non-empty avatar URL is loaded; a null or empty URL falls through to the
				// placeholder image.
				if (online.avatar != null && online.avatar.length() > 0) {
					String cookieString = null;
					try {
						// If the URL cannot be parsed into a URI, the exception is printed and
						// cookieString stays null, so the image is still requested, just without
						// cookies.
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(online.avatar));
					} catch (Exception e) {e.printStackTrace();}
					
					// bind can fail at once, reported as BindResult.ERROR and handled below, or
					// fail later through onImageError; both paths show the noavatar drawable.
					if (imageLoader.bind(holder.avatar, online.avatar, new ImageLoader.Callback() {
	                    @Override
						public void onImageLoaded(ImageView imageView, String url) {
	                        // Called when an image is bound successfully.
	                    }
	                    @Override
						public void onImageError(ImageView imageView, String url,
	                            Throwable error) {
	                    	imageView.setImageResource(R.drawable.noavatar);
	                    }
	                }, cookieString) == ImageLoader.BindResult.ERROR) {
				    	holder.avatar.setImageResource(R.drawable.noavatar);
				    }
				} else {
					holder.avatar.setImageResource(R.drawable.noavatar);
				}
				
				if (online.userName != null) {
					holder.userName.setText(online.userName);
				}
				
				break;
		}
		
		return convertView;
	}
	
	public void addOnline(Online p) {
		listData.add(p);
		notifyDataSetChanged();
	}
	
	public void add(Object item) {
		if (item instanceof Online) {
			addOnline((Online)item);
		}
	}
	
	/**
	 * index is an ArrayList position, so a value outside 0 to size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(int index) {
		listData.remove(index);
		notifyDataSetChanged();
	}
	
	public void removeLast() {
		if (listData.size() > 0) {
			int index = listData.size() - 1;
			listData.remove(index);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes items from the end one at a time, so notifyDataSetChanged runs once per item; on an
	 * empty list nothing is called.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
	
	/**
	 * Caches the child views of one row so getView can refill a recycled row without calling
	 * findViewById again.
	 */
	public static class ViewHolder {
	    public ImageView avatar;
	    public TextView userName;
	}
}
