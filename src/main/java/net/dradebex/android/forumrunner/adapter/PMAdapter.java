/*
 * Backs the private-message list, where one flat list mixes three kinds of rows: messages, pager
 * bars and an inbox/sent-items tab bar. add dispatches on the item's class, and pager and tab
 * items also have their list positions recorded in pagerSet and tabSet. getItemViewType consults
 * those sets to pick a row layout and treats everything else as a PM. getView inflates and caches
 * views per type through ViewHolder, then fills them; pager clicks go to the hosting PMActivity,
 * and tab changes go to the OnThreadTabChanged callback given at construction. numPages and
 * currentPage are read whenever a pager row is drawn, so the caller sets them before refreshing.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.PMActivity;
import net.dradebex.android.forumrunner.data.PM;
import net.dradebex.android.forumrunner.data.PMTab;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;

@SuppressWarnings("unused")
public class PMAdapter extends BaseAdapter {
	public static final int TYPE_PM = 0;
	public static final int TYPE_PAGER = 1;
	public static final int TYPE_TAB = 2;
	private static final int TYPE_MAX_COUNT = TYPE_TAB + 1;
	
	/**
	 * Read only by pager rows: a currentPage of 1 greys out first and previous, and a currentPage
	 * equal to numPages greys out next and last; with numPages 1, both pairs are greyed.
	 */
	public int numPages;
	public int currentPage;
	
	/**
	 * Static, so all adapter instances share it; each constructor overwrites it with the
	 * application context.
	 */
	private static volatile ForumRunnerApplication mainApp;
		
	private ArrayList<Object> listData;
	/**
	 * Positions in listData of Pager items and of PMTab items, recorded as listData.size()-1 when
	 * each is appended; they are autoboxed Integers, so contains(position) in getItemViewType
	 * matches them.
	 */
	private TreeSet<Number> pagerSet;
	private TreeSet<Number> tabSet;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * Receives the tab id, "inbox" or "sentitems", whenever the tab bar's selection changes after
	 * the listener is installed.
	 */
	private OnThreadTabChanged onThreadTabChanged;
	
	private boolean tabSetup = false;
	
	public PMAdapter(Context context, OnThreadTabChanged onThreadTabChanged) {
		listData = new ArrayList<Object>();
		pagerSet = new TreeSet<Number>();
		tabSet = new TreeSet<Number>();
		imageLoader = ImageLoader.get(context);
		mainApp = (ForumRunnerApplication)context.getApplicationContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.onThreadTabChanged = onThreadTabChanged;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Pager is checked before tab; a position in neither set is a PM row.
		return (pagerSet.contains(position) ? TYPE_PAGER : (tabSet.contains(position) ? TYPE_TAB : TYPE_PM));
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}
	
	/**
	 * The PM count is derived by subtraction: 12 items with 2 pagers and 1 tab give 12 - 2 - 1 =
	 * 9. Any other type value returns 0.
	 */
	public int getCountType(int type) {
		int ret = 0;
		
		switch (type) {
		case TYPE_PM:
			ret = listData.size() - pagerSet.size() - tabSet.size();
			break;
		case TYPE_PAGER:
			ret = pagerSet.size();
			break;
		case TYPE_TAB:
			ret = tabSet.size();
			break;
		}
		
		return ret;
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
			case TYPE_PM:
				convertView = inflater.inflate(R.layout.pmrow, parent, false);
				convertView.setBackgroundResource(Theme.getListBackgroundResource());
				
				holder.pmAvatar = (ImageView)convertView.findViewById(R.id.pmavatar);
				holder.pmExtraImage = (ImageView)convertView.findViewById(R.id.pmextraimage);
				holder.pmFrom = (TextView)convertView.findViewById(R.id.pmfrom);
				holder.pmDate = (TextView)convertView.findViewById(R.id.pmdate);
				holder.pmTitle = (TextView)convertView.findViewById(R.id.pmtitle);
				holder.pmSummary = (TextView)convertView.findViewById(R.id.pmsummary);
				
				break;
			case TYPE_PAGER:
				convertView = inflater.inflate(R.layout.pager, parent, false);
				
				holder.pagerFirstPage = (ImageView)convertView.findViewById(R.id.pager_firstpage);
				// Each pager button casts the view's context to PMActivity and reports its own
				// Pager constant, so pager rows rely on being shown inside that activity.
				holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PMActivity)v.getContext()).onPagerClicked(Pager.PAGER_FIRST);
					}
				});
				holder.pagerPrevPage = (ImageView)convertView.findViewById(R.id.pager_prevpage);
				holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PMActivity)v.getContext()).onPagerClicked(Pager.PAGER_PREV);
					}
				});
				holder.pagerNextPage = (ImageView)convertView.findViewById(R.id.pager_nextpage);
				holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PMActivity)v.getContext()).onPagerClicked(Pager.PAGER_NEXT);
					}
				});
				holder.pagerLastPage = (ImageView)convertView.findViewById(R.id.pager_lastpage);
				holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PMActivity)v.getContext()).onPagerClicked(Pager.PAGER_LAST);
					}
				});
				holder.pagerTopText = (TextView)convertView.findViewById(R.id.pager_texttop);
				holder.pagerBottomText = (TextView)convertView.findViewById(R.id.pager_textbottom);
				holder.pagerButton = (Button)convertView.findViewById(R.id.pager_page);
				holder.pagerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PMActivity)v.getContext()).onPagerClicked(Pager.PAGER_PAGE);
					}
				});
				
				break;
			case TYPE_TAB:
				convertView = inflater.inflate(R.layout.tabrow, parent, false);
				holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
				
				break;
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			
			// A tab row is never reused as it stands: a fresh tabrow layout is inflated into the
			// same holder on every bind, so the code below always works on a TabHost with no tabs
			// yet.
			if (type == TYPE_TAB) {
				convertView = inflater.inflate(R.layout.tabrow, parent, false);
				holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
				convertView.setTag(holder);
			}
		}
		
		switch (type) {
			case TYPE_PM:
				PM pm = (PM)getItem(position);
	 			// pmType picks the status badge: new shows the unread icon, replied shows the
	 			// replied icon, and anything else hides the badge with GONE so it takes no space.
	 			if (pm.pmType == PM.PM_NEW) {
					holder.pmExtraImage.setImageResource(R.drawable.unread);
					holder.pmExtraImage.setVisibility(View.VISIBLE);
				} else if (pm.pmType == PM.PM_REPLIED) {
					holder.pmExtraImage.setImageResource(R.drawable.replied);
					holder.pmExtraImage.setVisibility(View.VISIBLE);
				} else {
					holder.pmExtraImage.setVisibility(View.GONE);
				}
				
				holder.pmAvatar.setBackgroundResource(Theme.getThumbnailResource());
				// Only null is checked here, so an empty URL is still handed to the image loader.
				if (pm.pmAvatar != null) {
					String cookieString = null;
					try {
						// On a URI parse failure the exception is printed and cookieString stays
						// null, so the image is requested without cookies.
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(pm.pmAvatar));
					} catch (Exception e) {e.printStackTrace();}
					
					// Immediate failure (BindResult.ERROR) and later failure (onImageError) both
					// end with the noavatar drawable.
					if (imageLoader.bind(holder.pmAvatar, pm.pmAvatar, new ImageLoader.Callback() {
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
				    	holder.pmAvatar.setImageResource(R.drawable.noavatar);
				    }
				} else {
					holder.pmAvatar.setImageResource(R.drawable.noavatar);
				}
				
				if (pm.pmFrom != null) {
					holder.pmFrom.setText(pm.pmFrom);
					holder.pmFrom.setTextSize(Theme.getFontSize());
					
					// Any non-null value for this branding key makes the sender name bold.
					if (Branding.options.get("FR_COLOR_THREADVIEW_USERNAME_BOLD") != null) {
						holder.pmFrom.setTypeface(null, Typeface.BOLD);
					}
				}
				
				if (pm.pmDate != null) {
					holder.pmDate.setText(pm.pmDate);
				}
				
				if (pm.pmTitle != null) {
					holder.pmTitle.setText(pm.pmTitle);
					holder.pmTitle.setTextSize(Theme.getFontSize());
					
	 				// Both branches set a typeface, so a recycled row never keeps the bold title
	 				// of an earlier new message.
	 				if (pm.pmType == PM.PM_NEW) {
	 					holder.pmTitle.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						holder.pmTitle.setTypeface(Typeface.DEFAULT);
					}
				}
				
				if (pm.pmSummary != null) {
					holder.pmSummary.setText(pm.pmSummary);
					holder.pmSummary.setTextSize(Theme.getFontSize());
				}
				
				break;
			case TYPE_PAGER:
				final Pager pager = (Pager)getItem(position);
				
				if (currentPage == 1) {
					holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpageoff);
					holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpageoff);
				} else {
					holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpage);
					holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpage);
				}
				if (currentPage == numPages) {
					holder.pagerNextPage.setImageResource(R.drawable.pager_nextpageoff);
					holder.pagerLastPage.setImageResource(R.drawable.pager_lastpageoff);
				} else {
					holder.pagerNextPage.setImageResource(R.drawable.pager_nextpage);
					holder.pagerLastPage.setImageResource(R.drawable.pager_lastpage);
				}
				
				// MessageFormat fills the youareonpage string's {0} and {1} placeholders with
				// currentPage and numPages, in that order.
				String text = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
				// The header color string, when set, is parsed by Color.parseColor and painted
				// behind whichever text line is shown.
				String backColor = DataManager.getInstance(mainApp).getHeaderColor();
				// textTop chooses which of the two text lines shows the page text; the other line
				// is hidden with GONE.
				if (pager.textTop) {
					if (backColor != null) {
						holder.pagerTopText.setBackgroundColor(Color.parseColor(backColor));
					}
					holder.pagerTopText.setVisibility(View.VISIBLE);
					holder.pagerTopText.setText(text);
					holder.pagerBottomText.setVisibility(View.GONE);
				} else {
					if (backColor != null) {
						holder.pagerBottomText.setBackgroundColor(Color.parseColor(backColor));
					}
					holder.pagerTopText.setVisibility(View.GONE);
					holder.pagerBottomText.setText(text);
					holder.pagerBottomText.setVisibility(View.VISIBLE);
				}
				
				break;
			case TYPE_TAB:
				final PMTab pmTab = (PMTab)getItem(position);
				
					final TabHost tabHost = holder.tabHost;
					// A TabHost not hosted by a TabActivity needs setup before addTab, and the
					// freshly inflated host needs it on every bind.
					tabHost.setup();
					final TabWidget tw = tabHost.getTabWidget();
					
					// The listener is registered before the tabs are added, so any selection
					// change from here on, including setCurrentTab below, reaches
					// onThreadTabChanged and the restyling.
					tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    					@Override
						public void onTabChanged(String tabId) {
    						onThreadTabChanged.tabChanged(tabId);
    						
    						TabWidget tw = tabHost.getTabWidget();
    			            // Restyles every indicator on each change: the current tab gets the
    			            // header color if one is set, otherwise the selected theme background,
    			            // plus the selected text color; the other tabs get the unselected
    			            // background and text color.
    			            for (int j=0; j<tw.getChildCount(); j++) {
    			            	RelativeLayout rl = (RelativeLayout)tw.getChildAt(j);
    			            	
    			            	// Child 1 of each indicator layout is taken as its title TextView;
    			            	// the title is sized 15 and given 6 px of bottom padding.
    			            	TextView tv = (TextView)rl.getChildAt(1);
    			            	tv.setTextSize(15);
    			            	tv.setTypeface(null, Typeface.BOLD);
    			            	tv.setPadding(0, 0, 0, 6);
    			            	
    			            	if (DataManager.getInstance(mainApp).getHeaderColor() != null && j == tabHost.getCurrentTab()) {
    			            		rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
    			            	} else {
    			            		rl.setBackgroundResource(Theme.getTabBackgroundColor(j==tabHost.getCurrentTab()));
    			            	}
    			            	
    			            	if (j == tabHost.getCurrentTab()) {
    			            		tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
    			            	} else {
    			            		tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
    			            	}
    			            }
    					}
    				});
					
					// Both tabs use R.id.hidden as content, so selecting a tab swaps no content
					// here; the change is only passed on through tabChanged.
					tabHost.addTab(holder.tabHost.newTabSpec("inbox").setIndicator(mainApp.getString(R.string.inbox)).setContent(R.id.hidden));
					tabHost.addTab(holder.tabHost.newTabSpec("sentitems").setIndicator(mainApp.getString(R.string.sentitems)).setContent(R.id.hidden));
					
					// With the two tabs above, childCount - 1 is 1, the sent items tab; any other
					// whichTab leaves inbox at 0.
					int selectedTab = 0;
					// whichTab 1 selects the last tab (sent items)
					if (pmTab.whichTab == PMTab.TAB_SENT) {
						selectedTab = tw.getChildCount() - 1;
					}
					
					// An initial styling pass with the same rules as the listener, applied to
					// whatever tab is current before setCurrentTab below; it also fixes each
					// indicator's height at 40 dip, which the listener never changes.
					for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
		            	RelativeLayout rl = (RelativeLayout)tw.getChildAt(i);
		            	
		            	TextView tv = (TextView)rl.getChildAt(1);
		            	tv.setTextSize(15);
		            	tv.setTypeface(null, Typeface.BOLD);
		            	tv.setPadding(0, 0, 0, 6);
		            	
		            	if (DataManager.getInstance(mainApp).getHeaderColor() != null && i == tabHost.getCurrentTab()) {
		            		rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
		            	} else {
		            		rl.setBackgroundResource(Theme.getTabBackgroundColor(i==tabHost.getCurrentTab()));
		            	}
		            	
		            	if (i == tabHost.getCurrentTab()) {
		            		tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
		            	} else {
		            		tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
		            	}
		            	
		            	ViewGroup.LayoutParams lp = rl.getLayoutParams();
		            	lp.height = mainApp.getDIP(40);
					}
					
					// If this changes the current tab, the listener above runs, passing the new id
					// on and restyling the indicators.
					tabHost.setCurrentTab(selectedTab);
				
				break;
		}
		
		return convertView;
	}
	
	public void addPM(PM p) {
		listData.add(p);
		notifyDataSetChanged();
	}
	
	public void addPager(Pager p) {
		listData.add(p);
		// Records the position the pager was just appended at; for example, a pager added as the
		// 21st item is recorded as 20.
		pagerSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addPMTab(PMTab t) {
		listData.add(t);
		tabSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void add(Object item) {
		if (item instanceof PM) {
			addPM((PM)item);
		} else if (item instanceof Pager) {
			addPager((Pager)item);
		} else if (item instanceof PMTab) {
			addPMTab((PMTab)item);
		}
	}
	
	/**
	 * Clears the position from its type set first, while getItemViewType can still see it;
	 * pagerSet.remove and tabSet.remove take the boxed Integer, whereas listData.remove(int)
	 * removes by position.
	 */
	public void remove(int index) {
		switch (this.getItemViewType(index)) {
		case TYPE_PAGER:
			pagerSet.remove(index);
			break;
		case TYPE_TAB:
			tabSetup = false;
			tabSet.remove(index);
			break;
		}
		
		listData.remove(index);
		notifyDataSetChanged();
	}
	
	/**
	 * Goes through remove so the last item's position also leaves pagerSet or tabSet; being the
	 * highest index, its removal leaves every other recorded position unchanged.
	 */
	public void removeLast() {
		if (listData.size() > 0) {
			int index = listData.size() - 1;
			remove(index);
		}
	}
	
	/**
	 * Empties the list from the end one item at a time, each step calling notifyDataSetChanged; on
	 * an empty list nothing happens.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
	
	/**
	 * Supplied to the constructor; receives the newly selected tab id from the tab row's listener.
	 */
	public interface OnThreadTabChanged {
		public void tabChanged(String tabId);
	}
	
	/**
	 * One holder type serves all three row kinds; only the fields for the kind it was created for
	 * are set, and the rest stay null.
	 */
	public static class ViewHolder {
	    public ImageView pmAvatar;
	    public ImageView pmExtraImage;
	    public TextView pmFrom;
	    public TextView pmTitle;
	    public TextView pmDate;
	    public TextView pmSummary;
	    public ImageView pagerFirstPage;
	    public ImageView pagerPrevPage;
	    public ImageView pagerNextPage;
	    public ImageView pagerLastPage;
	    public TextView pagerTopText;
	    public TextView pagerBottomText;
	    public Button pagerButton;
	    public TabHost tabHost;
	}
}
