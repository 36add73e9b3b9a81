/*
 * Turns a mixed list of forums, threads, buttons, section titles, tab bars, ads and image rows
 * into views for an Android list. Items are appended through add or the typed add methods, which
 * store the object in listData and record its position in the position set for its kind. Forums
 * are the only kind with no set. getItemViewType reads those sets to pick one of eight row types,
 * and getView then inflates or reuses a layout for that type and binds the item's fields into it.
 * Tab rows report tab switches through the two callback interfaces given to the constructor.
 */
package net.dradebex.android.forumrunner.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.imageloader.ImageLoader;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;

import java.lang.reflect.Field;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.data.CurrentTab;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.ImageRow;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.StickyAnnouncementTab;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

/**
 * Each list position has exactly one view type; the list widget uses that type to hand getView
 * only recycled rows that were inflated for the same type.
 */
public class ForumAdapter extends BaseAdapter {

	public static final int TYPE_FORUM = 0;
	public static final int TYPE_THREAD = 1;
	public static final int TYPE_TEXTBUTTON = 2;
	public static final int TYPE_SECTIONTITLE = 3;
	public static final int TYPE_STICKYANNOUNCEMENT_TAB = 4;
	public static final int TYPE_WEBAD = 5;
	public static final int TYPE_CURRENT_TAB = 6;
	public static final int TYPE_IMAGEROW = 7;
	/**
	 * Must stay greater than every TYPE_ value above, because getViewTypeCount returns it and the
	 * view types run from 0 to 7.
	 */
	private static final int TYPE_MAX_COUNT = 8;
	
	/**
	 * Caches the child views of one row in the row's tag, so rebinding skips findViewById. Only
	 * the fields for that row's type are filled; the rest stay null, and a non-null diggImage
	 * marks a thread row built from the vote layout.
	 */
	public static class ViewHolder {
		public ImageView[] threadExtraImages = new ImageView[3];
		public TextView threadDate;
		public ImageView threadIcon;
		public TextView threadSummary;
		public TextView threadTitle;
		public TextView forumName;
		public TextView threadPoster;
		public TextView threadPosts;
		public ImageView threadAvatar;
		public Button textButton;
		public TextView sectionTitleText;
		public ImageView forumIcon;
		public TextView textButtonLine1;
		public TextView textButtonLine2;
		public TabHost tabHost;
		public ImageView diggImage;
		public TextView diggImageText;
		public WebView webAdView;
		public LinearLayout jumpTapAdView;
		public LinearLayout adMobAdView;
		public ImageView imageRowView;
	}
	
	/**
	 * Holds the items in display order as plain Objects; getView casts each one to the class its
	 * view type implies.
	 */
	private ArrayList<Object> listData;
	
	private LayoutInflater inflater;
	/**
	 * Each set holds the list positions of one kind of item, so a type lookup is a contains check
	 * and not an instanceof chain.
	 */
	private TreeSet<Number> textButtonSet = new TreeSet<Number>();
	private TreeSet<Number> threadSet = new TreeSet<Number>();
	private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
	private TreeSet<Number> stickyAnnouncementTabSet = new TreeSet<Number>();
	private TreeSet<Number> currentTabSet = new TreeSet<Number>();
	private TreeSet<Number> webAdSet = new TreeSet<Number>();
	private TreeSet<Number> imageRowSet = new TreeSet<Number>();
	private OnThreadTabChanged onThreadTabChanged;
	private OnCurrentTabChanged onCurrentTabChanged;
	private Activity activity;
    private ImageLoader imageLoader;
    
    /**
     * Static, so every adapter shares it, and each new adapter overwrites it with its own
     * application context.
     */
    private static volatile ForumRunnerApplication mainApp;
    
	public ForumAdapter(Context context, OnThreadTabChanged onThreadTabChanged, OnCurrentTabChanged onCurrentTabChanged) {
		listData = new ArrayList<Object>();
	    imageLoader = ImageLoader.get(context);
        mainApp = (ForumRunnerApplication)context.getApplicationContext();

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.onThreadTabChanged = onThreadTabChanged;
		this.onCurrentTabChanged = onCurrentTabChanged;
		// The context must be an Activity, or this cast throws ClassCastException; the ad views in
		// getView are built against it.
		this.activity = (Activity)context;
	}
	
	public int getItemViewType(int position)
	{
		int type;
		// Each add method records a position in at most one set, so the order of these checks only
		// decides ties that the add methods never create.
		if (threadSet.contains(position))
			type = TYPE_THREAD;
		else if (textButtonSet.contains(position))
			type = TYPE_TEXTBUTTON;
		else if (sectionTitleSet.contains(position))
			type = TYPE_SECTIONTITLE;
		else if (stickyAnnouncementTabSet.contains(position))
			type = TYPE_STICKYANNOUNCEMENT_TAB;
		else if (currentTabSet.contains(position))
			type = TYPE_CURRENT_TAB;
		else if (webAdSet.contains(position))
			type = TYPE_WEBAD;
		else if (imageRowSet.contains(position))
			type = TYPE_IMAGEROW;
		else
			type = TYPE_FORUM;
		
		return type;
	}
	
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}
	
	public int getCount() {
		return listData.size();
	}
	
	/**
	 * Forums have no position set, so their count is what the other sets leave over: for 10 items
	 * with 3 threads and 1 section title, the result is 6. A type with no case here gives 0.
	 */
	public int getCountType(int type) {
		int count = 0;
		switch (type) {
			case TYPE_FORUM:
				count = (listData.size() - 
						textButtonSet.size() - 
						threadSet.size() - 
						sectionTitleSet.size() -
						stickyAnnouncementTabSet.size() -
						webAdSet.size() - 
						currentTabSet.size() -
						imageRowSet.size()
						);
				break;
			case TYPE_TEXTBUTTON:
				count = textButtonSet.size();
				break;
			case TYPE_THREAD:
				count = threadSet.size();
				break;
			case TYPE_SECTIONTITLE:
				count = sectionTitleSet.size();
				break;
			case TYPE_STICKYANNOUNCEMENT_TAB:
				count = stickyAnnouncementTabSet.size();
				break;
			case TYPE_CURRENT_TAB:
				count = currentTabSet.size();
				break;
			case TYPE_WEBAD:
				count = webAdSet.size();
				break;
			case TYPE_IMAGEROW:
				count = imageRowSet.size();
				break;
		}
		return count;
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	// Returns the first section title of type 1, or null if there is none
	public SectionTitle getThreadSectionTitle() {
		for (Iterator<Object> i = listData.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o != null && o instanceof SectionTitle) {
				SectionTitle st = (SectionTitle)o;
				if (st.type == SectionTitle.TYPE_THREAD) {
					return st;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The id is simply the position, so an id changes whenever earlier items are removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
    /**
     * Returning false makes the list ask isEnabled for each row.
     */
    public boolean areAllItemsEnabled ()
    {
    	return false;
    }
    
    public boolean isEnabled (int position)
    {
    	int type = getItemViewType(position);
    	// Section titles are plain headers and cannot be selected; every other row type can.
    	return (type != TYPE_SECTIONTITLE);
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder;
		
		// a recycled thread row is only reused for a thread of the same kind (with or without votes)
		if (convertView == null || (type == TYPE_THREAD && ((net.dradebex.android.forumrunner.data.Thread) getItem(position)).showDiggs != (((ViewHolder) convertView.getTag()).diggImage != null))) {
			// A fresh holder is built here; the switch fills only the fields that the chosen
			// layout provides.
			holder = new ViewHolder();
			
			switch (type) {
				case TYPE_FORUM:
					convertView = inflater.inflate(R.layout.forumrow, parent, false);
					convertView.setBackgroundResource(Theme.getListBackgroundResource());
					holder.forumName = (TextView)convertView.findViewById(R.id.forumname);
					holder.forumIcon = (ImageView)convertView.findViewById(R.id.forumicon);
					break;
				case TYPE_TEXTBUTTON:
					convertView = inflater.inflate(R.layout.textbutton, parent, false);
					holder.textButton = (Button)convertView.findViewById(R.id.button);
					holder.textButtonLine1 = (TextView)convertView.findViewById(R.id.line1);
					holder.textButtonLine2 = (TextView)convertView.findViewById(R.id.line2);
					break;
				// Thread rows use one of three layouts: the vote layout when showDiggs is set, the
				// article layout for either Travelstories flag, and the plain thread row
				// otherwise.
				case TYPE_THREAD: {
					net.dradebex.android.forumrunner.data.Thread th = (net.dradebex.android.forumrunner.data.Thread) getItem(position);
					if (th.showDiggs) {
						convertView = inflater.inflate(R.layout.diggthreadrow, parent, false);
						holder.diggImage = (ImageView) convertView.findViewById(R.id.diggimage);
						holder.diggImageText = (TextView) convertView.findViewById(R.id.diggimagetext);
					} else if (th.isTravelstoriesGuide || th.isTravelstoriesOffers) {
						convertView = inflater.inflate(R.layout.newsarticle, parent, false);
					} else {
						convertView = inflater.inflate(R.layout.threadrow, parent, false);
					}
					convertView.setBackgroundResource(Theme.getListBackgroundResource());
					// findViewById returns null for ids the inflated layout lacks, so the article
					// layout can leave some of these holder fields null; the binding code checks
					// several of them before use.
					holder.threadAvatar = (ImageView)convertView.findViewById(R.id.threadavatar);
					holder.threadDate = (TextView)convertView.findViewById(R.id.threaddate);
					holder.threadTitle = (TextView)convertView.findViewById(R.id.threadtitle);
					holder.threadExtraImages[0] = (ImageView)convertView.findViewById(R.id.extraimage1);
					holder.threadExtraImages[1] = (ImageView)convertView.findViewById(R.id.extraimage2);
					holder.threadExtraImages[2] = (ImageView)convertView.findViewById(R.id.extraimage3);
					holder.threadPoster = (TextView)convertView.findViewById(R.id.threadposter);
					holder.threadSummary = (TextView)convertView.findViewById(R.id.threadsummary);
					holder.threadPosts = (TextView)convertView.findViewById(R.id.threadposts);
					// The article layout uses different ids for title, date and icon, so these
					// three lookups replace the values just read.
					if (th.isTravelstoriesGuide || th.isTravelstoriesOffers) {
						holder.threadTitle = (TextView) convertView.findViewById(R.id.title);
						holder.threadDate = (TextView) convertView.findViewById(R.id.date);
						holder.threadAvatar = (ImageView) convertView.findViewById(R.id.icon);
					}
					break;
				} case TYPE_SECTIONTITLE:
					convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
					// The header colour string must be in a form Color.parseColor accepts, such as
					// "#RRGGBB", or that call throws IllegalArgumentException.
					if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
						convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					}
					holder.sectionTitleText = (TextView)convertView.findViewById(R.id.sectiontitle);
					break;
				case TYPE_STICKYANNOUNCEMENT_TAB:
					convertView = inflater.inflate(R.layout.tabrow, parent, false);
					holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
					break;
				case TYPE_CURRENT_TAB:
					convertView = inflater.inflate(R.layout.tabrow, parent, false);
					holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
					break;
				case TYPE_WEBAD: {
					WebAd webad = (WebAd)getItem(position);
					// The ad row's layout root is cast straight to LinearLayout or WebView, so
					// each ad layout's root element must have that class.
					if (webad.isJumpTap) {
						convertView = inflater.inflate(R.layout.jumptapadrow, parent, false);
						holder.jumpTapAdView = (LinearLayout)convertView;
					} else if (webad.isAdMob) {
						convertView = inflater.inflate(R.layout.admobadrow, parent, false);
						holder.adMobAdView = (LinearLayout)convertView;
					} else {
						convertView = inflater.inflate(R.layout.webadrow, parent, false);
						holder.webAdView = (WebView)convertView;
					}
					break;
				} case TYPE_IMAGEROW: {
					convertView = inflater.inflate(R.layout.imagerow, parent, false);
					holder.imageRowView = (ImageView)convertView;
					break;
				}
			}
			// The holder travels with the row in its tag, and the reuse branch below reads it
			// back.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();

			// Tab rows are never reused; a fresh one is inflated every time
			if (type == TYPE_STICKYANNOUNCEMENT_TAB || type == TYPE_CURRENT_TAB) {
				// Binding calls addTab on the host, so a reused host would already hold its old
				// tabs; inflating a new one avoids that, while the old holder object is kept and
				// re-tagged.
				convertView = inflater.inflate(R.layout.tabrow, parent, false);
				holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
				convertView.setTag(holder);
			}
		}
		
		switch (type) {
			case TYPE_FORUM:
				Forum forum = (Forum)getItem(position);
				if (forum.forumName != null) {
					holder.forumName.setText(forum.forumName);
					holder.forumName.setTextSize(Theme.getFontSize());
				}
				// An icon URL takes priority over all other cases. Without one, a link forum
				// (forumURL set) gets the link icon, and other forums get the new or no-new icon
				// depending on forumNew.
				if (forum.iconURL != null) {
		   		   String cookieString = null;
                   try {
                        // Cookies for the icon's URI go along with the image request. If the URI
                        // cannot be parsed, the stack trace is printed and the image is still
                        // bound with a null cookie string.
                        cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(forum.iconURL));
                   } catch (Exception e) {
                        e.printStackTrace();
                   }
		   			   
		   			   ImageLoader.BindResult bindRes = imageLoader.bind(
		   			       holder.forumIcon, forum.iconURL,
		   			       new ImageLoader.Callback() {
		   			           public void onImageLoaded(ImageView imageView, String url) { return; }

		   			           public void onImageError(ImageView imageView, String url, Throwable error) {
		   			           		imageView.setImageResource(R.drawable.forumicon); 
		   			           }
		   			       },
		   			       cookieString);
		   			   // The default icon is set both when bind reports ERROR straight away and,
		   			   // through onImageError, when a later load fails.
		   			   if (bindRes == ImageLoader.BindResult.ERROR) {
		   				   holder.forumIcon.setImageResource(R.drawable.forumicon);
		   			   }
				} else if (forum.forumURL != null) {
					holder.forumIcon.setImageResource(R.drawable.linkicon);
				} else if (forum.forumNew) {
					holder.forumIcon.setImageResource(R.drawable.forumicon);
				} else {
					holder.forumIcon.setImageResource(R.drawable.forumiconno);
				}
				break;
			case TYPE_THREAD:
				net.dradebex.android.forumrunner.data.Thread thread = (net.dradebex.android.forumrunner.data.Thread)getItem(position);
				// A null first slot means the layout has no extra-image views, so the whole block
				// is skipped.
				if (holder.threadExtraImages[0] != null) {
					ArrayList<Number> images = new ArrayList<Number>();
					if (thread.isAnnouncement) {
						images.add(R.drawable.announcement);
					}
					if (thread.hasAttachments) {
						images.add(R.drawable.paperclip);
					}
					if (thread.hasPoll) {
						images.add(R.drawable.poll);
					}
					// Flags fill the three slots in order: announcement, attachment, poll. With
					// only hasAttachments and hasPoll set, slot 0 shows the paperclip, slot 1
					// shows the poll, and slot 2 is hidden. The unused slots are hidden so a
					// reused row drops icons left over from its last thread.
					for (int i = 0 ; i < 3 ; i++) {
						if (i < images.size()) {
							holder.threadExtraImages[i].setImageResource(images.get(i).intValue());
							holder.threadExtraImages[i].setVisibility(View.VISIBLE);
						} else {
							holder.threadExtraImages[i].setVisibility(View.GONE);
						}
					}
				}
				
				if (thread.threadTitle != null) {
					String title = "";
					// An empty prefix is skipped. With prefix "Sale" and title "Boots", the row
					// reads "Sale: Boots".
					if (thread.threadPrefix != null && thread.threadPrefix.length() > 0) {
						title += thread.threadPrefix + ": ";
					}
					
					title += thread.threadTitle;
					
					holder.threadTitle.setText(title);
					holder.threadTitle.setTextSize(Theme.getFontSize());
					// Bold marks a thread with new posts; the typeface is set on both branches so
					// a reused row does not keep its old style.
					if (!thread.hasNewPosts) {
						holder.threadTitle.setTypeface(Typeface.DEFAULT);
					} else {
						holder.threadTitle.setTypeface(Typeface.DEFAULT_BOLD);	
					}
				} 

				if (thread.threadPosts != null && holder.threadPosts != null) {
					// The post-count badge is gray when there are no new posts. With new posts it
					// uses the sectionHeaderBackground colour, or the header colour from
					// DataManager when one is set.
					int color = Color.GRAY;
					int newPostsColor = mainApp.getResources().getColor(R.color.sectionHeaderBackground);
					if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
						newPostsColor = Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor());
					}
					PaintDrawable pd = new PaintDrawable(!thread.hasNewPosts ? color : newPostsColor);
					pd.setCornerRadius(5.0f);
					((LinearLayout)convertView.findViewById(R.id.threadpostslayout)).setBackgroundDrawable(pd);
					holder.threadPosts.setText(mainApp.parsePost(thread.threadPosts));
				}

				holder.threadAvatar.setBackgroundResource(Theme.getThumbnailResource());
				if (thread.isTravelstoriesOffers) {
					// The "offers" drawable is found by name through reflection on R.drawable. If
					// that lookup fails, the exception is swallowed and the avatar keeps whatever
					// image it already had.
					Class<R.drawable> res = R.drawable.class;
					try {
						Field field = res.getField("offers");
						holder.threadAvatar.setImageResource(field.getInt(null));
					} catch (Exception e) {}
					holder.threadTitle.setTextSize(15);
				} else if (thread.threadAvatar != null) {
		   		   String cookieString = null;
                   try {
                        // Same cookie lookup as for forum icons, but the fallback image here is
                        // noavatar.
                        cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(thread.threadAvatar));
                   } catch (Exception e) {
                        e.printStackTrace();
                   }
		   			   
		   			   ImageLoader.BindResult bindRes = imageLoader.bind(
		   			       holder.threadAvatar, thread.threadAvatar,
		   			       new ImageLoader.Callback() {
		   			           public void onImageLoaded(ImageView imageView, String url) { return; }

		   			           public void onImageError(ImageView imageView, String url, Throwable error) {
		   			           		imageView.setImageResource(R.drawable.noavatar); 
		   			           }
		   			       },
		   			       cookieString);
		   			   if (bindRes == ImageLoader.BindResult.ERROR) {
		   				   holder.threadAvatar.setImageResource(R.drawable.noavatar);
		   			   }
				} else {
					holder.threadAvatar.setImageResource(R.drawable.noavatar);
				}
				if (thread.threadDate != null) {
					holder.threadDate.setText(thread.threadDate);
				} else {
					// Empty text is set explicitly so a recycled row never shows the previous
					// thread's date; the poster and summary below follow the same pattern.
					holder.threadDate.setText("");
				}
				if (thread.threadPoster != null && holder.threadPoster != null) {
					holder.threadPoster.setTextSize(Theme.getFontSize());
					holder.threadPoster.setText(thread.threadPoster);
				} else if (holder.threadPoster != null) {
					holder.threadPoster.setText("");
				}
				if (thread.threadSummary != null && holder.threadSummary != null) {
					holder.threadSummary.setTextSize(Theme.getFontSize());
					holder.threadSummary.setText(thread.threadSummary);
				} else if (holder.threadSummary != null) {
					holder.threadSummary.setText("");
				}
				
				// diggImageText exists only in the vote layout, which is chosen whenever showDiggs
				// is true, so it is non-null here.
				if (thread.showDiggs) {
					// A count of 1 uses the singular string, giving "1 " plus the vote string; any
					// other count, 0 included, uses the plural form, such as "0 " plus the votes
					// string.
					if (thread.diggCount == 1) {
						holder.diggImageText.setText("1 " + mainApp.getString(R.string.vote));	
					} else {
						holder.diggImageText.setText(String.valueOf(thread.diggCount) + " " + mainApp.getString(R.string.votes));
					}					
				}
				break;
			case TYPE_TEXTBUTTON:
				TextButton tb = (TextButton)getItem(position);
				if (tb.buttonText != null) {
					holder.textButton.setVisibility(View.VISIBLE);
					holder.textButton.setText(tb.buttonText);
					holder.textButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The button's context is cast to ForumBrowserActivity, so this row
							// only works inside that activity.
							ForumBrowserActivity browser = (ForumBrowserActivity)v.getContext();
							browser.onLoadMoreSelected();
						}
					});	
				} else {
					holder.textButton.setVisibility(View.GONE);
				}
				// Each part of the button row is hidden when its text is null, so a row can show
				// any mix of the button and the two lines.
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
				SectionTitle st = (SectionTitle)getItem(position);
				if (st.title != null) {
					holder.sectionTitleText.setVisibility(View.VISIBLE);
					holder.sectionTitleText.setText(st.title);					
				} else {
					holder.sectionTitleText.setVisibility(View.GONE);
				}
				break;
			case TYPE_STICKYANNOUNCEMENT_TAB:
				final StickyAnnouncementTab stickyTab = (StickyAnnouncementTab)getItem(position);
				final TabHost stickyTabHost = holder.tabHost;
				// TabHost.setup must run before getTabWidget and addTab, or the host has no widget
				// to add tabs to.
				stickyTabHost.setup();
				final TabWidget stickyTabWidget = stickyTabHost.getTabWidget();
				stickyTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					public void onTabChanged(String tabId) {
						// The caller is told first, then every tab is restyled, because the
						// selected tab's colours have changed.
						onThreadTabChanged.tabChanged(tabId);
						TabWidget tabWidget = stickyTabHost.getTabWidget();
						for (int i = 0; i < tabWidget.getChildCount(); i++) {
							RelativeLayout rl = (RelativeLayout) tabWidget.getChildAt(i);
							// The indicator view for each tab must be a RelativeLayout whose
							// second child is the TextView.
							TextView tv = (TextView) rl.getChildAt(1);
							tv.setTextSize(15);
							tv.setTypeface(null, Typeface.BOLD);
							tv.setPadding(0, 0, 0, 6);
							// The header colour, when set, replaces the theme background only for
							// the selected tab; unselected tabs always use the theme resource.
							if (DataManager.getInstance(mainApp).getHeaderColor() != null && i == stickyTabHost.getCurrentTab()) {
								rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
							} else {
								rl.setBackgroundResource(Theme.getTabBackgroundColor(i == stickyTabHost.getCurrentTab()));
							}
							if (i == stickyTabHost.getCurrentTab()) {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
							} else {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
							}
						}
					}
				});
				// Tab indexes follow the order of addTab: threads is always 0, stickies is 1 when
				// present, and announcements is 1 or 2. With both extra tabs present and whichTab
				// set to announcements, the widget has 3 children and toSelect is 2.
				int toSelect = 0;
				stickyTabHost.addTab(holder.tabHost.newTabSpec("threads")
						.setIndicator(mainApp.getString(R.string.Threads))
						.setContent(R.id.hidden));
				if (stickyTab.sticky) {										
					stickyTabHost.addTab(holder.tabHost.newTabSpec("stickies")
							.setIndicator(mainApp.getString(R.string.stickies))
							.setContent(R.id.hidden));
					if (stickyTab.whichTab == StickyAnnouncementTab.TAB_STICKY_THREADS) {
						toSelect = stickyTabWidget.getChildCount() - 1;
					}
				}
				if (stickyTab.announcement) {
					stickyTabHost.addTab(holder.tabHost.newTabSpec("announcements")
							.setIndicator(mainApp.getString(R.string.announcements))
							.setContent(R.id.hidden));
					if (stickyTab.whichTab == StickyAnnouncementTab.TAB_ANNOUNCEMENTS) {
						toSelect = stickyTabWidget.getChildCount() - 1;
					}
				}
				
				// Applies the same styling as the change listener to the newly built tabs and
				// fixes each tab's height at mainApp.getDIP(40).
				for (int i = 0; i < stickyTabHost.getTabWidget().getChildCount(); i++) {
					RelativeLayout rl = (RelativeLayout) stickyTabWidget.getChildAt(i);
					TextView tv = (TextView) rl.getChildAt(1);
					tv.setTextSize(15);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setPadding(0, 0, 0, 6);
					if (DataManager.getInstance(mainApp).getHeaderColor() != null && i == stickyTabHost.getCurrentTab()) {
						rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					} else {
						rl.setBackgroundResource(Theme.getTabBackgroundColor(i == stickyTabHost.getCurrentTab()));
					}
					if (i == stickyTabHost.getCurrentTab()) {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
					} else {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
					}
					rl.getLayoutParams().height = mainApp.getDIP(40);
				}
				stickyTabHost.setCurrentTab(toSelect);
				// Marks the item as having been bound to a tab bar.
				stickyTab.setup = true;
				break;
			case TYPE_CURRENT_TAB:
				final CurrentTab ct = (CurrentTab)getItem(position);
				final TabHost currentTabHost = holder.tabHost;
				currentTabHost.setup();
				final TabWidget currentTabWidget = currentTabHost.getTabWidget();
				currentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					public void onTabChanged(String tabId) {
						onCurrentTabChanged.tabChanged(tabId);
						TabWidget tabWidget = currentTabHost.getTabWidget();
						for (int i = 0; i < tabWidget.getChildCount(); i++) {
							RelativeLayout rl = (RelativeLayout) tabWidget.getChildAt(i);
							TextView tv = (TextView) rl.getChildAt(1);
							tv.setTextSize(15);
							tv.setTypeface(null, Typeface.BOLD);
							tv.setPadding(0, 0, 0, 6);
							if (DataManager.getInstance(mainApp).getHeaderColor() != null && i == currentTabHost.getCurrentTab()) {
								rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
							} else {
								rl.setBackgroundResource(Theme.getTabBackgroundColor(i == currentTabHost.getCurrentTab()));
							}
							if (i == currentTabHost.getCurrentTab()) {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
							} else {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
							}
						}
					}
				});
				// Only up to three tabs are added here, so toSelect keeps 100 unless lastvisit or
				// participated is present and also matches whichTab.
				toSelect = 100;
				currentTabHost.addTab(holder.tabHost.newTabSpec("lastdays")
						.setIndicator(MessageFormat.format(mainApp.getString(R.string.lastdays), ForumRunnerApplication.settings.getString("daysForCurrent", "3")))
						.setContent(R.id.hidden));
				if (ct.lastVisit) {										
					currentTabHost.addTab(holder.tabHost.newTabSpec("lastvisit")
							.setIndicator(mainApp.getString(R.string.lastvisit))
							.setContent(R.id.hidden));
					if (ct.whichTab == CurrentTab.TAB_LASTVISIT) {
						toSelect = currentTabWidget.getChildCount() - 1;
					}
				}
				if (ct.participated) {
					currentTabHost.addTab(holder.tabHost.newTabSpec("participated")
							.setIndicator(mainApp.getString(R.string.participated))
							.setContent(R.id.hidden));
					if (ct.whichTab == CurrentTab.TAB_PARTICIPATED) {
						toSelect = currentTabWidget.getChildCount() - 1;
					}
				}
				
				for (int i = 0; i < currentTabHost.getTabWidget().getChildCount(); i++) {
					RelativeLayout rl = (RelativeLayout) currentTabWidget.getChildAt(i);
					TextView tv = (TextView) rl.getChildAt(1);
					tv.setTextSize(15);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setPadding(0, 0, 0, 6);
					if (DataManager.getInstance(mainApp).getHeaderColor() != null && i == currentTabHost.getCurrentTab()) {
						rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					} else {
						rl.setBackgroundResource(Theme.getTabBackgroundColor(i == currentTabHost.getCurrentTab()));
					}
					if (i == currentTabHost.getCurrentTab()) {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
					} else {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
					}
					rl.getLayoutParams().height = mainApp.getDIP(40);
				}
				currentTabHost.setCurrentTab(toSelect);
				ct.setup = true;
				break;
			case TYPE_WEBAD: {
				WebAd webad = (WebAd)getItem(position);
				if (webad.isJumpTap) {
					JtAdWidgetSettings s = JtAdWidgetSettingsFactory.createWidgetSettings();
			        // The publisher, site and spot ids are read from Branding.options and cast to
			        // String.
			        s.setPublisherId((String)Branding.options.get("FR_JUMPTAP_PUBLISHER_ID"));
			        s.setSiteId((String)Branding.options.get("FR_JUMPTAP_SITE_ID"));
			        s.setSpotId((String)Branding.options.get("FR_JUMPTAP_ADSPOT"));
			        try {
						JtAdView adView = new JtAdView(activity, s);
				        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F);
				        // The container is cleared before adding, so a reused row holds only one
				        // ad view. A failure while building the view is printed and leaves the row
				        // empty.
				        holder.jumpTapAdView.removeAllViews();
						holder.jumpTapAdView.addView(adView,lp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (webad.isAdMob) {
					// Each bind creates a new banner view and starts a fresh ad request.
					AdView adView = new AdView(activity, AdSize.BANNER, DataManager.getInstance(mainApp).getAdMobPublisherID());
					holder.adMobAdView.removeAllViews();
					holder.adMobAdView.addView(adView);
					adView.loadAd(new AdRequest());
				} else {
					holder.webAdView.getSettings().setJavaScriptEnabled(true);
					// The ad page address is built by appending "/forumrunner/ad.php?p=" and the
					// ad's location to the forum's base URL.
					holder.webAdView.loadUrl(mainApp.getForumData().get("forumURL") + "/forumrunner/ad.php?p=" + webad.location);
				}
				break;
			} case TYPE_IMAGEROW: {
				ImageRow imageRow = (ImageRow) getItem(position);
				holder.imageRowView.setImageResource(imageRow.imageResourceID);
				break;
			}
		}

		return convertView;
	}
	
	/**
	 * Forums get no position set; any position missing from every set counts as a forum.
	 */
	public void addForum(Forum item) {
		listData.add(item);
		notifyDataSetChanged();
	}
	
	public void addThread(net.dradebex.android.forumrunner.data.Thread item) {
		listData.add(item);
		// The new item's index is the list size minus one, so the first item added gets position
		// 0.
		threadSet.add(listData.size()-1);
		notifyDataSetChanged();
	}

	public void addTextButton(TextButton item) {
		listData.add(item);
		textButtonSet.add(listData.size()-1);
		notifyDataSetChanged();
	}

	public void addSectionTitle(SectionTitle item) {
		listData.add(item);
		sectionTitleSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addStickyAnnouncementTab(StickyAnnouncementTab item) {
		listData.add(item);
		stickyAnnouncementTabSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addCurrentTab(CurrentTab item) {
		listData.add(item);
		currentTabSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addWebAd(WebAd item) {
		listData.add(item);
		webAdSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addImageRow(ImageRow item) {
		listData.add(item);
		imageRowSet.add(listData.size()-1);
		notifyDataSetChanged();
	}

	/**
	 * Dispatches on the item's runtime class. Null, or an object of any other class, matches no
	 * branch and is not added.
	 */
	public void add(Object item) {
		if (item instanceof Forum) {
			addForum((Forum)item);
		} else if (item instanceof net.dradebex.android.forumrunner.data.Thread) {
			addThread((net.dradebex.android.forumrunner.data.Thread)item);
		} else if (item instanceof TextButton) {
			addTextButton((TextButton)item);
		} else if (item instanceof SectionTitle) {
			addSectionTitle((SectionTitle)item);
		} else if (item instanceof StickyAnnouncementTab) {
			addStickyAnnouncementTab((StickyAnnouncementTab)item);
		} else if (item instanceof CurrentTab) {
			addCurrentTab((CurrentTab)item);
		} else if (item instanceof WebAd) {
			addWebAd((WebAd)item);
		} else if (item instanceof ImageRow) {
			addImageRow((ImageRow)item);
		}
	}
	
	/**
	 * The type is looked up before the item is removed, so the right set loses this position;
	 * forums only leave listData.
	 */
	public void remove(int position) {
		int type = getItemViewType(position);
		
		switch (type) {
			case TYPE_THREAD:
				threadSet.remove(position);
				break;
			case TYPE_TEXTBUTTON:
				textButtonSet.remove(position);
				break;
			case TYPE_SECTIONTITLE:
				sectionTitleSet.remove(position);
				break;
			case TYPE_STICKYANNOUNCEMENT_TAB:
				stickyAnnouncementTabSet.remove(position);
				break;
			case TYPE_WEBAD:
				webAdSet.remove(position);
				break;
			case TYPE_CURRENT_TAB:
				currentTabSet.remove(position);
				break;
			case TYPE_IMAGEROW:
				imageRowSet.remove(position);
				break;
		}
		
		listData.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Always removing the final position means no position stored in a set ever points past the
	 * end of the shortened list. An empty list is left untouched.
	 */
	public void removeLast() {
		if (listData.size() <= 0) return;
		
		int lastIndex = listData.size() - 1;
		remove(lastIndex);
	}

	/**
	 * Empties the list one item at a time from the end; each step calls notifyDataSetChanged.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}

	/**
	 * Receives the tag of the tab picked in a sticky or announcement tab row: "threads",
	 * "stickies" or "announcements".
	 */
	public interface OnThreadTabChanged {
		public void tabChanged(String tabId);
	}
	
	/**
	 * Receives the tag of the tab picked in a current tab row: "lastdays", "lastvisit" or
	 * "participated".
	 */
	public interface OnCurrentTabChanged {
		public void tabChanged(String tabId);
	}
}
