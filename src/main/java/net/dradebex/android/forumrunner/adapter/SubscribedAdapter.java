/*
 * Adapter that backs a ListView with a mixed list of forums, threads, text buttons, section
 * titles, pagers, a tab strip and plain text rows. Callers append items through the add methods.
 * Each add stores the item in one list and records its index in a per-type set. getItemViewType
 * reads those sets to choose a layout and binding path in getView. Pager, button and tab clicks
 * are passed to the hosting activity or to the tab-change callback supplied at construction.
 * currentPage and numPages are public fields that the caller sets before pager rows are drawn.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.ConversationActivity;
import net.dradebex.android.forumrunner.activity.SubscribedActivity;
import net.dradebex.android.forumrunner.data.Forum;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.SubscribedForumsTab;
import net.dradebex.android.forumrunner.data.TextButton;
import net.dradebex.android.forumrunner.data.TextRow;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.dragdrop.DropListener;
import net.dradebex.android.forumrunner.utils.dragdrop.RemoveListener;

/**
 * Each row's type comes from the index sets below rather than from the stored object. Those sets
 * must stay in step with listData.
 */
public class SubscribedAdapter extends BaseAdapter implements RemoveListener, DropListener {
	
	public static final int TYPE_FORUM   = 0;
    public static final int TYPE_THREAD     = 1;
    public static final int TYPE_TEXTBUTTON = 2;
    public static final int TYPE_SECTIONTITLE = 3;
    public static final int TYPE_PAGER = 4;
    public static final int TYPE_TAB = 5;
    public static final int TYPE_TEXTROW = 6;
    
    /**
     * ListView keeps one recycle pool per type, so this must be one more than the largest TYPE_
     * constant. With TYPE_TEXTROW = 6 it gives 7 pools.
     */
    private static final int TYPE_MAX_COUNT = TYPE_TEXTROW + 1;
    /**
     * Shared by every instance and overwritten by each constructor call with the context's
     * application object. It is used for resources, cookies, strings and DataManager lookups.
     */
    private static volatile ForumRunnerApplication mainApp = null;

    /**
     * All rows in display order, with mixed item classes. A position here is the same position the
     * ListView asks for.
     */
    private ArrayList<Object> listData = new ArrayList<Object>();
    /**
     * Each set holds the listData indices of one row type. Forums have no set: any index absent
     * from all six sets counts as a forum.
     */
    private TreeSet<Number> textButtonSet = new TreeSet<Number>();
    private TreeSet<Number> threadSet = new TreeSet<Number>();
    private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
    private TreeSet<Number> pagerSet = new TreeSet<Number>();
    private TreeSet<Number> tabSet = new TreeSet<Number>();
    private TreeSet<Number> textRowSet = new TreeSet<Number>();

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private OnSubscribedForumsTabChanged onSubscribedForumsTabChanged;
    
    /**
     * Read only when binding a pager row, to enable or dim the arrows and fill the page text. Set
     * both before notifyDataSetChanged so pager rows redraw with current values.
     */
    public int currentPage;
    public int numPages;

    public SubscribedAdapter(Context context, 
    		OnSubscribedForumsTabChanged onSubscribedForumsTabChanged) {
        // The activity context is used only here, to obtain services. Later lookups go through
        // mainApp.
        imageLoader = ImageLoader.get(context);
        mainApp = (ForumRunnerApplication)context.getApplicationContext();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onSubscribedForumsTabChanged = onSubscribedForumsTabChanged;
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Checks the sets in a fixed order and falls through to TYPE_FORUM. Example: after
    	// addSectionTitle, addForum, addThread, position 0 is in sectionTitleSet, 2 is in
    	// threadSet, and 1 is in none, so 1 is a forum. The int position is autoboxed to Integer,
    	// matching the Integers stored by the add methods.
    	return threadSet.contains(position) ? 
    			TYPE_THREAD : textButtonSet.contains(position) ? 
    			TYPE_TEXTBUTTON : sectionTitleSet.contains(position) ?
    			      TYPE_SECTIONTITLE : pagerSet.contains(position) ? 
    			      TYPE_PAGER : tabSet.contains(position) ? 
    			      TYPE_TAB : textRowSet.contains(position) ? 
    			      TYPE_TEXTROW : TYPE_FORUM;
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
     * Returns how many rows of one type the list holds, and 0 for an unknown type.
     */
    public int getCountType(int type) {
    	switch(type) {
    	case TYPE_FORUM:
    		// Forums are counted by subtraction. Example: 5 rows with 1 section title and 2
    		// threads leaves 5 - 1 - 2 = 2 forums.
    		return listData.size() - textButtonSet.size() - threadSet.size() - sectionTitleSet.size()
    				- pagerSet.size() - tabSet.size() - textRowSet.size();
    	case TYPE_PAGER:
    		return pagerSet.size();
    	case TYPE_THREAD:
    		return threadSet.size();
    	case TYPE_TEXTBUTTON:
    		return textButtonSet.size();
    	case TYPE_SECTIONTITLE:
    		return sectionTitleSet.size();
    	case TYPE_TAB:
    		return tabSet.size();
    	case TYPE_TEXTROW:
    		return textRowSet.size();
    	default:
    		return 0;
    	}
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }
    
    /**
     * Scans from the top and returns the first SectionTitle whose type is TYPE_THREAD, or null
     * when none exists.
     */
    public SectionTitle getThreadSectionTitle() {
    	for (Object item : listData) {
    		if (item instanceof SectionTitle) {
    		    SectionTitle title = (SectionTitle)item;
    		    if (title.type == SectionTitle.TYPE_THREAD) {
    			    return title;
    		    }
    		}
    	}
    	return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when rows are removed or moved.
        return position;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
      // Returning false makes ListView call isEnabled per row, which is how section headers become
      // unclickable.
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      return getItemViewType(position) != TYPE_SECTIONTITLE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {            
            holder = new ViewHolder();
            switch (type) {
            	case TYPE_FORUM:
            		// Passing parent with attachToRoot false applies the row's layout params
            		// without adding it to the list twice.
            		convertView = inflater.inflate(R.layout.favoriteforumrow, parent, false);
            		holder.forumName = (TextView)convertView.findViewById(R.id.forumname);
            		holder.forumIcon = (ImageView)convertView.findViewById(R.id.forumicon);
            		break;
            	case TYPE_THREAD:
            		convertView = inflater.inflate(R.layout.threadrow, parent, false);
            		convertView.setBackgroundResource(Theme.getListBackgroundResource());
            		holder.threadAvatar = (ImageView)convertView.findViewById(R.id.threadavatar);
            		holder.threadExtraImages[0] = (ImageView)convertView.findViewById(R.id.extraimage1);
            		holder.threadExtraImages[1] = (ImageView)convertView.findViewById(R.id.extraimage2);
            		holder.threadExtraImages[2] = (ImageView)convertView.findViewById(R.id.extraimage3);
            		
            		holder.threadPoster = (TextView)convertView.findViewById(R.id.threadposter);
            		holder.threadDate = (TextView)convertView.findViewById(R.id.threaddate);
            		holder.threadTitle = (TextView)convertView.findViewById(R.id.threadtitle);
            		holder.threadSummary = (TextView)convertView.findViewById(R.id.threadsummary);
            		holder.threadPosts = (TextView)convertView.findViewById(R.id.threadposts);
            		break;
            	case TYPE_TEXTBUTTON:
            		convertView = inflater.inflate(R.layout.textbutton, parent, false);
            		holder.textButton = (Button)convertView.findViewById(R.id.button);
            		holder.textButtonLine1 = (TextView)convertView.findViewById(R.id.line1);
            		holder.textButtonLine2 = (TextView)convertView.findViewById(R.id.line2);
            		break;
            	case TYPE_SECTIONTITLE:
            		convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
            		// The header color from DataManager is a color string for Color.parseColor.
            		// When it is null, the layout's own background is kept.
            		if(DataManager.getInstance(mainApp).getHeaderColor() != null) {
        				convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        			}
            		holder.sectionTitleText = (TextView)convertView.findViewById(R.id.sectiontitle);
            		break;
            	case TYPE_PAGER:
            		convertView = inflater.inflate(R.layout.pager, parent, false);
            		holder.pagerFirstPage = (ImageView)convertView.findViewById(R.id.pager_firstpage);
            		holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				// The pager's context must be a ConversationActivity or a
            				// SubscribedActivity. Anything else fails the cast in the else branch.
            				// The same dispatch is repeated for each pager control.
            				if (v.getContext() instanceof ConversationActivity) ((ConversationActivity)v.getContext()).onPagerClicked(Pager.PAGER_FIRST); else ((SubscribedActivity)v.getContext()).onPagerClicked(Pager.PAGER_FIRST);
            			}
            		});
            		holder.pagerPrevPage = (ImageView)convertView.findViewById(R.id.pager_prevpage);
            		holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				if (v.getContext() instanceof ConversationActivity) ((ConversationActivity)v.getContext()).onPagerClicked(Pager.PAGER_PREV); else ((SubscribedActivity)v.getContext()).onPagerClicked(Pager.PAGER_PREV);
            			}
            		});
            		holder.pagerNextPage = (ImageView)convertView.findViewById(R.id.pager_nextpage);
            		holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				if (v.getContext() instanceof ConversationActivity) ((ConversationActivity)v.getContext()).onPagerClicked(Pager.PAGER_NEXT); else ((SubscribedActivity)v.getContext()).onPagerClicked(Pager.PAGER_NEXT);
            			}
            		});
            		holder.pagerLastPage = (ImageView)convertView.findViewById(R.id.pager_lastpage);
            		holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				if (v.getContext() instanceof ConversationActivity) ((ConversationActivity)v.getContext()).onPagerClicked(Pager.PAGER_LAST); else ((SubscribedActivity)v.getContext()).onPagerClicked(Pager.PAGER_LAST);
            			}
            		});
            		holder.pagerTopText = (TextView)convertView.findViewById(R.id.pager_texttop);
            		holder.pagerBottomText = (TextView)convertView.findViewById(R.id.pager_textbottom);
            		holder.pagerButton = (Button)convertView.findViewById(R.id.pager_page);
            		holder.pagerButton.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				if (v.getContext() instanceof ConversationActivity) ((ConversationActivity)v.getContext()).onPagerClicked(Pager.PAGER_PAGE); else ((SubscribedActivity)v.getContext()).onPagerClicked(Pager.PAGER_PAGE);
            			}
            		});
            		break;
            	case TYPE_TAB:
            		convertView = inflater.inflate(R.layout.tabrow, parent, false);
            		holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
            		break;
            	case TYPE_TEXTROW:
            		convertView = inflater.inflate(R.layout.textrow, parent, false);
            		holder.textRow = (TextView)convertView.findViewById(R.id.text);
            		break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            if (type == TYPE_TAB) {
            	// A recycled tab row is never reused. A fresh layout is inflated each time because
            	// binding calls addTab, and reusing the old TabHost would append two more tabs on
            	// every bind. The old holder object is kept and repointed at the new TabHost.
            	convertView = inflater.inflate(R.layout.tabrow, parent, false);
        		holder.tabHost = (TabHost)convertView.findViewById(R.id.tabhost);
        		convertView.setTag(holder);
            }
        }        
        
        switch (type) {
	        case TYPE_THREAD:
	        	net.dradebex.android.forumrunner.data.Thread thread = (net.dradebex.android.forumrunner.data.Thread)getItem(position);

		    	// Collects up to three status icons in a fixed order: announcement, attachment,
		    	// poll.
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
				
				// Fills the three image slots from the front and hides unused ones. Example: a
				// thread with an attachment and a poll but no announcement shows paperclip in slot
				// 0, poll in slot 1, and hides slot 2.
				for (int i = 0; i < 3; i++) {
					if (i < images.size()) {
						holder.threadExtraImages[i].setImageResource(images.get(i).intValue());
						holder.threadExtraImages[i].setVisibility(View.VISIBLE);
					} else {
						holder.threadExtraImages[i].setVisibility(View.GONE);
					}
				}
				
				// The post-count badge gets a rounded background. It is gray when there are no new
				// posts. Otherwise it uses the DataManager header color if one is set, and the
				// sectionHeaderBackground resource if not.
				if (thread.threadPosts != null) {
					int color;
					int newPostsColor = mainApp.getResources().getColor(R.color.sectionHeaderBackground);
					if(DataManager.getInstance(mainApp).getHeaderColor() != null) {
						newPostsColor = Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor());
					}
					
                	if (!thread.hasNewPosts) {
                		color = Color.GRAY;
                	} else {
                		color = newPostsColor;
                	}   				
	        		PaintDrawable pd = new PaintDrawable(color);
	        		pd.setCornerRadius(5);
	        		LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.threadpostslayout);
		        	layout.setBackgroundDrawable(pd);
		        	
		        	if (thread.threadPosts != null) {
		        		holder.threadPosts.setText(mainApp.parsePost(thread.threadPosts));
		        	}
				}
				
				if (thread.threadAvatar != null) {
					// The avatar request carries any cookies stored for its URL. If the URL cannot
					// be parsed, the exception is printed and the request goes out with a null
					// cookie string.
					String cookieString = null;
					try {
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(thread.threadAvatar));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				    // bind may load asynchronously. Later load failures reach onImageError, while
				    // an immediate failure is reported as BindResult.ERROR. Both paths fall back
				    // to the noavatar drawable.
				    ImageLoader.BindResult result = imageLoader.bind(holder.threadAvatar, thread.threadAvatar,
				        new ImageLoader.Callback() {
				          @Override
				          public void onImageError(ImageView view, String url, Throwable error) {
				            view.setImageResource(R.drawable.noavatar);
				          }

				          @Override
				          public void onImageLoaded(ImageView view, String url) {
				          }
				        }, cookieString);
				    
				    if(result == ImageLoader.BindResult.ERROR) {
				    	holder.threadAvatar.setImageResource(R.drawable.noavatar);
				    }
				} else {
					// With no avatar URL the placeholder is set explicitly, so a recycled row
					// never shows the previous thread's avatar.
					holder.threadAvatar.setImageResource(R.drawable.noavatar);
				}
				
				if (thread.threadPoster != null) {
					holder.threadPoster.setText(thread.threadPoster);
					holder.threadPoster.setTextSize(Theme.getFontSize());
				}
				
				if (thread.threadDate != null) {
					holder.threadDate.setText(thread.threadDate);
				}

				if (thread.threadTitle != null) {
					holder.threadTitle.setText(thread.threadTitle);
					holder.threadTitle.setTextSize(Theme.getFontSize());
					// A bold title marks threads with new posts, matching the colored post badge
					// above.
					if (!thread.hasNewPosts) {
	            		holder.threadTitle.setTypeface(Typeface.DEFAULT);
	            	} else {
	            		holder.threadTitle.setTypeface(Typeface.DEFAULT_BOLD);
	            	}
				}
				
				// An empty summary is treated like a null one and the view is collapsed rather
				// than left blank.
				if (thread.threadSummary != null && thread.threadSummary.length() > 0) {
					holder.threadSummary.setVisibility(View.VISIBLE);
					holder.threadSummary.setText(thread.threadSummary);
					holder.threadSummary.setTextSize(Theme.getFontSize());
				} else {
					holder.threadSummary.setVisibility(View.GONE);
				}

	        	break;
	        case TYPE_FORUM:
	        	Forum forum = (Forum)getItem(position);
	        	if (forum.forumName != null) {
	        		holder.forumName.setText(forum.forumName);
	        	} 
	        	// A forum with an icon URL loads it with cookies, falling back to the default
	        	// forum icon on error. Without a URL the icon is chosen in order: the link icon if
	        	// forumURL is set, then the forum icon if forumNew, else the "no new" icon.
	        	if (forum.iconURL != null) {
	        		String cookieString = null;
					try {
						cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(forum.iconURL));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
	        			        		
	        		ImageLoader.BindResult result = imageLoader.bind(holder.forumIcon, forum.iconURL,
					        new ImageLoader.Callback() {
					          @Override
					          public void onImageError(ImageView view, String url, Throwable error) {
				                view.setImageResource(R.drawable.forumicon);
					          }

					          @Override
					          public void onImageLoaded(ImageView view, String url) {
					          }
					        }, cookieString);
					    
					    if(result == ImageLoader.BindResult.ERROR) {
					    	holder.forumIcon.setImageResource(R.drawable.forumicon);
					    }
	        	} else {
	        		if (forum.forumURL != null) {
	        			holder.forumIcon.setImageResource(R.drawable.linkicon);
	        		} else if (forum.forumNew) {
	        			holder.forumIcon.setImageResource(R.drawable.forumicon);
	        		} else {
	        			holder.forumIcon.setImageResource(R.drawable.forumiconno);
	        		}
	        	}
	            break;
	        case TYPE_TEXTBUTTON:
	        	TextButton tb = (TextButton)getItem(position);
	        	if (tb.buttonText != null) {
	        		holder.textButton.setVisibility(View.VISIBLE);
	        		holder.textButton.setText(tb.buttonText);
	        		// The click handler casts its context to ForumBrowserActivity, so text buttons
	        		// with button text only work when the list is hosted by that activity.
	        		holder.textButton.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	ForumBrowserActivity browser = (ForumBrowserActivity)v.getContext();
						    browser.onLoadMoreSelected();
			            }				        
				});
	        	} else {
	        		holder.textButton.setVisibility(View.GONE);
	        	}
	        	// Each line's visibility is set in both branches, so a recycled row never keeps a
	        	// line from an earlier item.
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
	        case TYPE_PAGER:
	        	Pager pager = (Pager)getItem(position);
	        	
	        	// On page 1 the first and previous arrows show their "off" images, and on the last
	        	// page the next and last arrows do. Example: with currentPage 1 and numPages 1,
	        	// all four arrows are dimmed. Only the images change; the click listeners stay
	        	// attached.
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
			    
			    // MessageFormat fills the youareonpage pattern's placeholders with currentPage and
			    // numPages in that order.
			    String text = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
				
	            String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();
				// The Pager item's textTop flag decides whether the page text appears above or
				// below the controls. The other text view is hidden.
				if (pager.textTop) {
					if(backgroundColor != null) {
						holder.pagerTopText.setBackgroundColor(Color.parseColor(backgroundColor));
					}
					
					holder.pagerTopText.setVisibility(View.VISIBLE);
					holder.pagerTopText.setText(text);
					holder.pagerBottomText.setVisibility(View.GONE);
				} else {
					if(backgroundColor != null) {
						holder.pagerBottomText.setBackgroundColor(Color.parseColor(backgroundColor));
					}
					
					holder.pagerTopText.setVisibility(View.GONE);
					holder.pagerBottomText.setText(text);
					holder.pagerBottomText.setVisibility(View.VISIBLE);
				}
	
	        	break;
	        case TYPE_TAB:
	        	final SubscribedForumsTab tab = (SubscribedForumsTab)getItem(position);
	        	
	        	final TabHost tabHost = holder.tabHost;
	        	// setup() must be called before tabs are added to a TabHost that is not inside a
	        	// TabActivity.
	        	tabHost.setup();
				final TabWidget tw = tabHost.getTabWidget();
					   			   	
	        	// On every tab change the listener reports the tab id ("threads" or "forums") to
	        	// the callback and then restyles each indicator. The selected tab gets the header
	        	// color when one is set, otherwise the theme tab background. The text color is set
	        	// to match the selection.
	        	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						onSubscribedForumsTabChanged.tabChanged(tabId);						
						TabWidget tw = tabHost.getTabWidget();
						for (int i = 0; i < tw.getChildCount(); i++) {
							// Each tab indicator is expected to be a RelativeLayout whose second
							// child is its TextView label.
							RelativeLayout rl = (RelativeLayout) tw.getChildAt(i);
							TextView tv = (TextView) rl.getChildAt(1);
							tv.setTextSize(15);
							tv.setTypeface(null, Typeface.BOLD);
							tv.setPadding(0, 0, 0, 6);
							if(DataManager.getInstance(mainApp).getHeaderColor() != null &&
									i == tabHost.getCurrentTab()) {
								rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
							} else {
								rl.setBackgroundResource(Theme.getTabBackgroundColor(i == tabHost.getCurrentTab()));
							}
							if (i == tabHost.getCurrentTab()) {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
							} else {
								tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
							}
						}					
					}		        
				});
	        	
	        	// Both tabs use R.id.hidden as their content, so the TabHost here only acts as a
	        	// tab strip. The threads tab is index 0 and the forums tab is index 1.
	        	tabHost.addTab(holder.tabHost.newTabSpec("threads").setIndicator(mainApp.getString(R.string.Threads)).setContent(R.id.hidden));
				tabHost.addTab(holder.tabHost.newTabSpec("forums").setIndicator(mainApp.getString(R.string.Forums)).setContent(R.id.hidden));
	
				// For TAB_FORUMS the last child, index 1 of the two tabs, is selected. Any other
				// value keeps index 0.
				int selectedTab = 0;
				if (tab.whichTab == SubscribedForumsTab.TAB_FORUMS) {
					selectedTab = tw.getChildCount() - 1;
				}
				
				// Applies the same styling as the listener to the tab that is current before
				// selection. Each indicator's height is also set from mainApp.getDIP(40).
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					RelativeLayout rl = (RelativeLayout) tw.getChildAt(i);
					TextView tv = (TextView) rl.getChildAt(1);
					tv.setTextSize(15);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setPadding(0,0,0, 6);
					if(DataManager.getInstance(mainApp).getHeaderColor() != null &&
							i == tabHost.getCurrentTab()) {
						rl.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					} else {
						rl.setBackgroundResource(Theme.getTabBackgroundColor(i == tabHost.getCurrentTab()));
					}
					if (i == tabHost.getCurrentTab()) {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabSelectedTextColor));
					} else {
						tv.setTextColor(mainApp.getResources().getColor(R.color.tabUnselectedTextColor));
					}
					
					rl.getLayoutParams().height = mainApp.getDIP(40);
				}
				// Selecting a different tab here runs the change listener, which calls tabChanged
				// and restyles the strip.
				tabHost.setCurrentTab(selectedTab);
				
				// Marks the tab item as having been bound at least once.
				tab.setup = true;
				break;
	        case TYPE_TEXTROW:
	    		TextRow textRow = (TextRow)getItem(position);
        	    if (textRow.text != null) {
        	    	// A null text leaves the recycled TextView showing whatever it last held.
        	    	holder.textRow.setText(textRow.text);
        	    }
	        	break;
        }
        return convertView;
    }
    
    /**
     * Forums need no index entry, because getItemViewType treats any unlisted position as a forum.
     */
    public void addForum(Forum item) {
    	listData.add(item);
    	notifyDataSetChanged();
    }
    
    public void addThread(net.dradebex.android.forumrunner.data.Thread item) {
    	listData.add(item);
    	// The new item's index is size - 1 after the append. For example, the fourth item gets
    	// index 3.
    	threadSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    public void addTextButton(TextButton item) {
    	listData.add(item);
    	textButtonSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    public void addSectionTitle(SectionTitle item) {
    	listData.add(item);
    	sectionTitleSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    public void addPager(Pager item) {
    	listData.add(item);
    	pagerSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    public void addTab(SubscribedForumsTab item) {
    	listData.add(item);
    	tabSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    public void addTextRow(TextRow item) {
    	listData.add(item);
    	textRowSet.add(listData.size() - 1);
    	notifyDataSetChanged();
    }
    
    /**
     * Routes an item to the matching typed add method by its runtime class. Objects of other
     * classes are ignored without error.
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
    	} else if (item instanceof Pager) {
    		addPager((Pager)item);
    	} else if (item instanceof SubscribedForumsTab) {
    		addTab((SubscribedForumsTab)item);
    	} else if (item instanceof TextRow) {
    		addTextRow((TextRow)item);
    	}
    }
    
    /**
     * The type is read before the item is removed, while the sets still describe this position.
     * The position is then dropped from that set and from listData.
     */
    public void remove(int position) {
    	switch (getItemViewType(position)) {
    		case TYPE_TEXTBUTTON:
    			textButtonSet.remove(position);
    			break;
    		case TYPE_THREAD:
    			threadSet.remove(position);
    			break;
    		case TYPE_SECTIONTITLE:
    			sectionTitleSet.remove(position);
    			break;
    		case TYPE_PAGER:
    			pagerSet.remove(position);
    			break;
    		case TYPE_TAB:
    			tabSet.remove(position);
    			break;
    		case TYPE_TEXTROW:
    			textRowSet.remove(position);
    			break;
    	}
    	listData.remove(position);
    	notifyDataSetChanged();
    }
    
    /**
     * A no-op on an empty list.
     */
    public void removeLast() {
    	if (listData.size() > 0) {
    		int last = listData.size() - 1;
    	    remove(last);
    	}
    }
    
    /**
     * Removing from the end each time means no remaining item shifts, so the indices stored for
     * earlier items keep matching listData.
     */
    public void removeAll() {
    	while (listData.size() > 0) {
    		removeLast();
    	}
    }
    
    @Override
	public void onRemove(int which) {
		if (which < 0 || which > listData.size()) return;
	}

    /**
     * Moves one item by removing it and reinserting it. Because removal shifts later items down by
     * one, to is an index into the shortened list.
     */
    @Override
	public void onDrop(int from, int to) {
    	Object temp = listData.get(from);
		listData.remove(from);
		listData.add(to, temp);
	}

	/**
	 * Receives the tab id passed to addTab ("threads" or "forums") whenever the tab strip's
	 * selection changes.
	 */
	public interface OnSubscribedForumsTabChanged {
		  void tabChanged(String tabId);
	}
    
    /**
     * One holder is cached per inflated row in the view tag. Only the fields for that row's type
     * are filled, and the rest stay null.
     */
    public static class ViewHolder {
        public TextView forumName;
        public ImageView forumIcon;
        public ImageView threadIcon;
        public Button textButton;
        public TextView textButtonLine1;
        public TextView textButtonLine2;
        
        public ImageView threadAvatar;
        /**
         * One slot for each status icon a thread row can show, matching the three extraimage
         * views.
         */
        public ImageView[] threadExtraImages = new ImageView[3];
        
        public TextView threadPoster;
        public TextView threadDate;
        public TextView threadTitle;
        public TextView threadSummary;
        public TextView threadPosts;
        
        public TextView sectionTitleText;
        
        public ImageView pagerFirstPage;
        public ImageView pagerPrevPage;
        public ImageView pagerNextPage;
        public ImageView pagerLastPage;
        public TextView pagerTopText;
        public TextView pagerBottomText;
        public Button pagerButton;
        
        public TabHost tabHost;
        
        public TextView textRow;
    }
}
