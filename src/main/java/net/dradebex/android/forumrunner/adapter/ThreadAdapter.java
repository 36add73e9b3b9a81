/*
 * Renders one page of a forum thread as a scrolling list that mixes posts, section titles, pagers,
 * ads, poll links and vote-title rows. Items sit in one ordered list; a sorted set per non-post
 * kind records the positions of that kind, and any position in none of the sets is a post. getView
 * inflates a layout and wires its listeners once per new row, keeps the child views in a
 * ViewHolder tag, and then binds the current item on every call. Pager and navigation clicks go
 * back to the owning ThreadViewActivity, and a vote click posts a request to the forum server and
 * updates the rows from the JSON reply.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.imageloader.ImageLoader;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.DiggTitle;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;
import net.dradebex.android.forumrunner.utils.Theme;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.json.JSONObject;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class ThreadAdapter extends BaseAdapter {
	/**
	 * Must equal the number of TYPE_ constants, because Android requires every getItemViewType
	 * value to be below getViewTypeCount.
	 */
	private static final int TYPE_MAX_COUNT = 6;
	/**
	 * Static and set by each constructor to the application context, so anonymous listeners and
	 * handlers can reach the cookie store, strings and forum data.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Holder class, so the TagSoup schema is built once, when getView first reads it, and is then
	 * reused by a new Parser for each post.
	 */
	private static class HtmlParser {
		private static final HTMLSchema schema = new HTMLSchema();
	}

	private LayoutInflater inflater;
	private ThreadViewActivity activity;

	/**
	 * Every row item in display order; a row's position here is the value stored in the type sets
	 * below.
	 */
	private ArrayList<Object> listData = new ArrayList<Object>();
	/**
	 * Positions of section-title rows, filled by addSectionTitle with the index of the item just
	 * appended.
	 */
	private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
	private TreeSet<Number> pagerSet = new TreeSet<Number>();
	private TreeSet<Number> webAdSet = new TreeSet<Number>();
	private TreeSet<Number> linkRowSet = new TreeSet<Number>();
	private TreeSet<Number> diggTitleSet = new TreeSet<Number>();
	/**
	 * Image descriptors handed to every PostParser, so image data from all converted posts goes
	 * into this one shared list.
	 */
	public ArrayList<HashMap<String, String>> frImages = new ArrayList<HashMap<String, String>>();
	/**
	 * Set by the caller; the pager row compares it with 1 and with numPages to choose enabled or
	 * disabled arrows.
	 */
	public int currentPage;
	public int numPages;

	private ImageLoader imageLoader;

	public static final int TYPE_POST = 0;
	public static final int TYPE_SECTIONTITLE = 1;
	public static final int TYPE_PAGER = 2;
	public static final int TYPE_WEBAD = 3;
	public static final int TYPE_LINKROW = 4;
	public static final int TYPE_DIGGTITLE = 5;

	/**
	 * The context must be a ThreadViewActivity, or the cast below throws; its selectedRows and
	 * context menu are used while binding and on clicks.
	 */
	public ThreadAdapter(Context context) {
		mainApp = (ForumRunnerApplication) context.getApplicationContext();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.imageLoader = ImageLoader.get(context);
		this.activity = (ThreadViewActivity) context;
	}

	@Override
	public int getItemViewType(int position) {
		// Checks the sets in a fixed order and falls back to TYPE_POST; for example, position 4
		// found only in pagerSet yields TYPE_PAGER.
		return sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE
				: pagerSet.contains(position) ? TYPE_PAGER
						: webAdSet.contains(position) ? TYPE_WEBAD 
								: linkRowSet.contains(position) ? TYPE_LINKROW
										: diggTitleSet.contains(position) ? TYPE_DIGGTITLE
												: TYPE_POST;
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
	 * Posts have no set of their own, so their count is the list size minus the sizes of the five
	 * other sets; for example, 12 items with 2 pagers and 1 section title give 9 posts. An unknown
	 * type gives 0.
	 */
	public int getCountType(int type) {
		int count = 0;
		switch (type) {
			case TYPE_POST:
				count = listData.size() - sectionTitleSet.size() - pagerSet.size() - webAdSet.size() - linkRowSet.size() - diggTitleSet.size();
				break;
			case TYPE_SECTIONTITLE:
				count = sectionTitleSet.size();
				break;
			case TYPE_PAGER:
				count = pagerSet.size();
				break;
			case TYPE_WEBAD:
				count = webAdSet.size();
				break;
			case TYPE_LINKROW:
				count = linkRowSet.size();
				break;
			case TYPE_DIGGTITLE:
				count = diggTitleSet.size();
				break;
		}
		
		return count;
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Pagers, section titles and vote titles cannot be selected; posts, ads and link rows can.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_PAGER
			 && getItemViewType(position) != TYPE_SECTIONTITLE
			 && getItemViewType(position) != TYPE_DIGGTITLE);
	}

	/**
	 * Caches the child views of one inflated row in the row's tag. Only the fields for that row's
	 * type are filled; the others stay null.
	 */
	public static class ViewHolder {
		// Post
		public ImageView postAvatar;
		public TextView postUsername;
		public TextView postDate;
		public TextView postUserTitle;
		public TextView postNumPosts;
		public TextView postLikeText;
		public LinearLayout headerLayout;
		public LinearLayout postTextLayout;
		/**
		 * Updated on every bind so the header click listener, made once per inflated row, finds
		 * the post the recycled row shows now.
		 */
		public int row;
		// Section Title
		public TextView sectionTitleText;
		// Pager
		public ImageView pagerFirstPage;
		public ImageView pagerPrevPage;
		public ImageView pagerNextPage;
		public ImageView pagerLastPage;
		public TextView pagerTopText;
		public TextView pagerBottomText;
		public Button pagerButton;
		// WebAd
		public LinearLayout jumpTapAdView;
		public LinearLayout adMobAdView;
		public WebView webAdView;
		// Link Row
		public TextView linkText;
		// Digg Title Row
		public TextView diggTitle;
		public ImageView diggImage;
		public TextView diggImageText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list recycles a convertView only for a row of the same view type, so the holder
		// fields read in the binding switch were filled by the matching inflate branch.
		int type = getItemViewType(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_POST:
				convertView = inflater.inflate(R.layout.postrow, parent, false);
				holder.postAvatar = (ImageView) convertView
						.findViewById(R.id.postavatar);
				holder.postUsername = (TextView) convertView
						.findViewById(R.id.postusername);
				holder.postDate = (TextView) convertView
						.findViewById(R.id.postdate);
				holder.postUserTitle = (TextView) convertView
						.findViewById(R.id.postusertitle);
				holder.postNumPosts = (TextView) convertView
						.findViewById(R.id.postnumposts);
				holder.postTextLayout = (LinearLayout) convertView
						.findViewById(R.id.posttext);
				
				holder.postLikeText = (TextView) convertView.findViewById(R.id.liketext);
				
				holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerbar);
				final ViewHolder rowHolder = holder;
				// Reads rowHolder.row when the click happens, not when the listener is made, then
				// opens the activity's context menu on the whole row and repaints the header for
				// the post's selection state.
				holder.headerLayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						LinearLayout header = (LinearLayout) v;
						Post p = (Post) getItem(rowHolder.row);
						View parent = (View) header.getParent();
						activity.openContextMenu(parent);
						v.setBackgroundResource(Theme.getPostHeaderBackgroundColor(p.postSelected));
					}
					
				});
				break;

			case TYPE_SECTIONTITLE:
				convertView = inflater.inflate(R.layout.sectiontitlerow, parent,
						false);
				if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
					convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
				}
				holder.sectionTitleText = (TextView) convertView
						.findViewById(R.id.sectiontitle);
				break;

			case TYPE_PAGER:
				convertView = inflater.inflate(R.layout.pager, parent, false);
				holder.pagerFirstPage = (ImageView) convertView.findViewById(R.id.pager_firstpage);
				// The four arrow listeners and the page button each pass a different Pager
				// constant to onPagerClicked on the activity found through the view's context.
				holder.pagerFirstPage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity) v.getContext();
						a.onPagerClicked(Pager.PAGER_FIRST);						
					}
				});
				holder.pagerPrevPage = (ImageView) convertView.findViewById(R.id.pager_prevpage);
				holder.pagerPrevPage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity) v.getContext();
						a.onPagerClicked(Pager.PAGER_PREV);						
					}
				});				
				holder.pagerNextPage = (ImageView) convertView.findViewById(R.id.pager_nextpage);
				holder.pagerNextPage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity) v.getContext();
						a.onPagerClicked(Pager.PAGER_NEXT);						
					}
				});
				holder.pagerLastPage = (ImageView) convertView.findViewById(R.id.pager_lastpage);
				holder.pagerLastPage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity) v.getContext();
						a.onPagerClicked(Pager.PAGER_LAST);						
					}
				});								
				holder.pagerTopText = (TextView) convertView.findViewById(R.id.pager_texttop);
				holder.pagerBottomText = (TextView) convertView.findViewById(R.id.pager_textbottom);
				holder.pagerButton = (Button) convertView.findViewById(R.id.pager_page);
				holder.pagerButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity) v.getContext();
						a.onPagerClicked(Pager.PAGER_PAGE);
					}
				});
				break;
			case TYPE_WEBAD:
				// Which ad layout gets inflated depends on the flags of the item at this position
				// when the row is first created.
				WebAd webAd = (WebAd) getItem(position);
				if (webAd.isJumpTap) {
					convertView = inflater.inflate(R.layout.jumptapadrow, parent, false);
					holder.jumpTapAdView = (LinearLayout) convertView;
				} else if (webAd.isAdMob) {
					convertView = inflater.inflate(R.layout.admobadrow, parent, false);
					holder.adMobAdView = (LinearLayout) convertView;
				} else {
					convertView = inflater.inflate(R.layout.webadrow, parent, false);
					holder.webAdView = (WebView) convertView;
				}
				break;
			case TYPE_LINKROW:
				convertView = inflater.inflate(R.layout.linkrow, parent, false);
				holder.linkText = (TextView) convertView
					.findViewById(R.id.linktext);
				break;
			case TYPE_DIGGTITLE:
				convertView = inflater.inflate(R.layout.diggtitlerow, parent, false);
				holder.diggTitle = (TextView) convertView.findViewById(R.id.diggtitle);
				holder.diggImage = (ImageView) convertView.findViewById(R.id.diggimage);
				holder.diggImageText = (TextView) convertView.findViewById(R.id.diggimagetext);
				break;
			}
			// Storing the holder lets later calls with this convertView skip inflating and the
			// findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		switch (type) {
		case TYPE_POST:
			final Post post = (Post) getItem(position);
			
			// Recomputed on each bind from the activity's selected post IDs, so the header colour
			// and the header click reflect the current selection.
			post.postSelected = activity.selectedRows.contains(post.postID);
			holder.row = position;
			// Set up the avatar image
			holder.postAvatar.setBackgroundResource(Theme.getThumbnailResource());
			
			if (post.postAvatar != null) {
				String cookieString = null;
				try {
					// Cookies for the avatar URL are passed to the image loader; if building the
					// URI or reading the cookies throws, the error is printed and the load goes
					// ahead with a null cookie string.
					cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(post.postAvatar));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Try to load the avatar image asynchronously
				ImageLoader.BindResult result = imageLoader.bind(holder.postAvatar, post.postAvatar, new ImageLoader.Callback() {
					
					public void onImageError(ImageView view, String url,
							Throwable error) {
						view.setImageResource(R.drawable.noavatar);
					}
					
					public void onImageLoaded(ImageView view, String url) {
						
					}
				}, cookieString);
				// An immediate ERROR result and a later onImageError callback both fall back to
				// the noavatar drawable.
				if (result == ImageLoader.BindResult.ERROR) {
					// Could not load the avatar, use default one
					holder.postAvatar.setImageResource(R.drawable.noavatar);
				}
			} else {
				// The user doesnt have an avatar
				holder.postAvatar.setImageResource(R.drawable.noavatar);
			}
			// Captures this bind's final post, so a recycled avatar gets a new listener that opens
			// the profile of the user it now shows.
			holder.postAvatar.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					ThreadViewActivity threadView = (ThreadViewActivity) v.getContext();
					Intent i = new Intent(threadView, ProfileActivity.class);
					i.putExtra("userID", post.postUserID);
					threadView.startActivity(i);					
				}
			});
			if (post.postUsername != null) {
				holder.postUsername.setText(post.postUsername);
				holder.postUsername.setTextSize(Theme.getFontSize());
				// Any non-null value for this branding key makes the username bold.
				if (Branding.options.get("FR_COLOR_THREADVIEW_USERNAME_BOLD") != null) {
					holder.postUsername.setTypeface(null, Typeface.BOLD);
				}
			}
			if (post.postDate != null) {
				holder.postDate.setText(post.postDate);
			}
			if (post.postUserTitle != null) {
				holder.postUserTitle.setText(post.postUserTitle);
			}
			if (post.postNumPosts != null) {
				// Fills the post count into the numposts string pattern through MessageFormat.
				holder.postNumPosts.setText(MessageFormat.format(mainApp.getString(R.string.numposts), post.postNumPosts));
			}
			
			holder.headerLayout.setBackgroundResource(Theme.getPostHeaderBackgroundColor(post.postSelected));
			
			if (post.postText != null) {
				// Clears views left from the post this recycled row last showed before PostParser
				// adds the new post's content.
				holder.postTextLayout.removeAllViews();
				Parser parser = new Parser();
				try {
					parser.setProperty(Parser.schemaProperty, HtmlParser.schema);					
				} catch (SAXNotRecognizedException e) {
					// Schema property failures are rethrown unchecked, so they stop the bind
					// instead of showing unparsed text.
					throw new RuntimeException(e);
				} catch (SAXNotSupportedException e){
					throw new RuntimeException(e);
				}
				PostParser converter = new PostParser(mainApp, parser, imageLoader, frImages);
				converter.convert(post, holder.postTextLayout);
			}
			
			if (post.likesText != null) {
				holder.postLikeText.setVisibility(View.VISIBLE);
				// Removes any tag that starts with a letter or slash; for example, "<b>Ann</b>
				// likes this" becomes "Ann likes this", while "a < b" stays as it is because the
				// '<' is followed by a space.
				holder.postLikeText.setText(post.likesText.replaceAll("<[a-zA-Z\\/][^>]*>", ""));
			} else {
				holder.postLikeText.setVisibility(View.GONE);
			}
			break;
		case TYPE_SECTIONTITLE:
			SectionTitle sectionTitle = (SectionTitle) getItem(position);
			if (sectionTitle.title != null) {
				holder.sectionTitleText.setVisibility(View.VISIBLE);
				holder.sectionTitleText.setText(sectionTitle.title);
			} else {
				holder.sectionTitleText.setVisibility(View.GONE);
			}
			break;
		case TYPE_PAGER:
			Pager pager = (Pager) getItem(position);
			// On page 1 the first and previous arrows use their off images; when currentPage
			// equals numPages the next and last arrows do. With a single page all four are off.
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
			
			// Builds the "page X of Y" style label from the youareonpage pattern with currentPage
			// and numPages.
			String text = MessageFormat.format(mainApp.getString(R.string.youareonpage),
					currentPage, numPages);
			
			String backgroundColor = DataManager.getInstance(mainApp).getHeaderColor();
			
			// Only one of the two labels is visible, and the header colour, when set, is applied
			// only to that label.
			if (pager.textTop) {
				if (backgroundColor != null) {
					holder.pagerTopText.setBackgroundColor(Color.parseColor(backgroundColor));
				}
				holder.pagerTopText.setVisibility(View.VISIBLE);
				holder.pagerTopText.setText(text);
				holder.pagerBottomText.setVisibility(View.GONE);
				
			} else {
				if (backgroundColor != null) {
					holder.pagerBottomText.setBackgroundColor(Color.parseColor(backgroundColor));
				}
				holder.pagerTopText.setVisibility(View.GONE);				
				
				holder.pagerBottomText.setText(text);
				holder.pagerBottomText.setVisibility(View.VISIBLE);
			}
			break;
		case TYPE_WEBAD:
			WebAd webAd = (WebAd) getItem(position);
			
			if (webAd.isJumpTap) {
				// Publisher, site and spot IDs come from branding options; an exception while
				// creating the view is printed and leaves the container as it was.
				JtAdWidgetSettings s = JtAdWidgetSettingsFactory.createWidgetSettings();
				s.setPublisherId((String) Branding.options.get("FR_JUMPTAP_PUBLISHER_ID"));
				s.setSiteId((String) Branding.options.get("FR_JUMPTAP_SITE_ID"));
				s.setSpotId((String) Branding.options.get("FR_JUMPTAP_ADSPOT"));
				try {
					JtAdView adView = new JtAdView(activity, s);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					holder.jumpTapAdView.removeAllViews();
					holder.jumpTapAdView.addView(adView, lp);
						
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (webAd.isAdMob) {
				// A new banner is made on every bind; removeAllViews first keeps a recycled
				// container to a single ad view.
				AdView adView = new AdView(activity, AdSize.BANNER, DataManager.getInstance(mainApp).getAdMobPublisherID());
				holder.adMobAdView.removeAllViews();
				holder.adMobAdView.addView(adView);
				adView.loadAd(new AdRequest());
			} else {
				holder.webAdView.getSettings().setJavaScriptEnabled(true);
				// Loads the forum's own ad page, choosing the ad slot with the item's location
				// value.
				holder.webAdView.loadUrl(mainApp.getForumData().get("forumURL") + "/forumrunner/ad.php?p=" + webAd.location);
			}
			break;
		case TYPE_LINKROW:
			// Link rows carry no text of their own; each shows the viewpoll string.
			holder.linkText.setText(mainApp.getString(R.string.viewpoll));
			break;
		case TYPE_DIGGTITLE:
			final DiggTitle dt = (DiggTitle) getItem(position);
			holder.diggTitle.setText(dt.title);
			// Singular for exactly one vote; for example, 1 gives "1 vote" and 0 or 5 give "0
			// votes" or "5 votes".
			if (dt.diggCount == 1) {
				holder.diggImageText.setText("1 " + mainApp.getString(R.string.vote));
			} else {
				holder.diggImageText.setText(String.valueOf(dt.diggCount) + 
						" " + mainApp.getString(R.string.votes));
			}
			if (!dt.hasDigged) {
				// The thread ID is kept in the image's tag and read back as the threadid parameter
				// when the click fires.
				holder.diggImage.setTag(new Integer(dt.threadID));
				final ViewHolder rowHolder = holder;
				holder.diggImage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						View parent = (View) v.getParent();
						final TextView view = (TextView) parent.findViewById(R.id.diggimagetext);
						// The Handler is created inside the click callback, so it is tied to that
						// thread's looper; only DID_SUCCEED is handled, and other results are
						// ignored.
						HttpConnection request = new HttpConnection(new Handler() {
							public void handleMessage(Message message) {
								switch (message.what) {
								case HttpConnection.DID_SUCCEED: // request succeeded
									String response = (String)message.obj;
									try {
										JSONObject json = new JSONObject(response);
										// Does nothing unless the reply has data.diggs; a parse
										// error is printed and the rows stay unchanged.
										if (json.has("data") && json.getJSONObject("data").has("diggs")) {
											int diggCount = json.getJSONObject("data").optInt("diggs", 0);
											// Every vote-title row in the list gets the new count
											// and is marked as voted, but the listener and the
											// text are changed only on the clicked row's holder.
											for (int i = 0; i < getCount(); i++) { 
												if (getItemViewType(i) == TYPE_DIGGTITLE) {
													DiggTitle d = (DiggTitle) getItem(i);
													d.diggCount = diggCount;
													d.hasDigged = true;
													rowHolder.diggImage.setOnClickListener(null);
													if (d.diggCount == 1) {
														rowHolder.diggImageText.setText("1 " + mainApp.getString(R.string.vote));
													} else {
														rowHolder.diggImageText.setText(String.valueOf(d.diggCount) + 
																" " + mainApp.getString(R.string.votes));
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								}
							}
						}, mainApp.cookieStore);
						request.addParam("cmd", "digg_topic");
						request.addParam("threadid", String.valueOf(v.getTag()));
						request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					}
				});
			} else {
				// Rows already voted on get no listener, which also clears one left on a recycled
				// view.
				holder.diggImage.setOnClickListener(null);
			}
			break;
		}
		return convertView;
	}

	/**
	 * Posts are stored in the list only; leaving them out of every set is what makes
	 * getItemViewType report TYPE_POST.
	 */
	public void addPost(Post item) {
		listData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionTitle(SectionTitle item) {
		listData.add(item);
		// After the append, size minus one is the new item's index; for example, adding to a
		// three-item list records position 3.
		sectionTitleSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}

	public void addPager(Pager item) {
		listData.add(item);
		pagerSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}

	public void addWebAd(WebAd item) {
		listData.add(item);
		webAdSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addLinkRow(LinkRow item) {
		listData.add(item);
		linkRowSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}
	
	public void addDiggTitle(DiggTitle item) {
		listData.add(item);
		diggTitleSet.add(listData.size() - 1);
		notifyDataSetChanged();
	}

	/**
	 * Chooses the typed add method by the item's runtime class; an object of any other class is
	 * silently ignored.
	 */
	public void add(Object item) {
		if (item instanceof Post) {
			addPost((Post) item);
		} else if (item instanceof SectionTitle) {
			addSectionTitle((SectionTitle) item);
		} else if (item instanceof Pager) {
			addPager((Pager) item);
		} else if (item instanceof WebAd) {
			addWebAd((WebAd) item);
		} else if (item instanceof LinkRow) {
			addLinkRow((LinkRow) item);
		} else if (item instanceof DiggTitle) {
			addDiggTitle((DiggTitle) item);
		}
	}

	/**
	 * Removes the position from the set of its current type before removing the item, since after
	 * that the type lookup would refer to a different item.
	 */
	public void remove(int position) {
		switch (getItemViewType(position)) {
		case TYPE_SECTIONTITLE:
			sectionTitleSet.remove(position);
			break;
		case TYPE_PAGER:
			pagerSet.remove(position);
			break;
		case TYPE_WEBAD:
			webAdSet.remove(position);
			break;
		case TYPE_LINKROW:
			linkRowSet.remove(position);
			break;
		case TYPE_DIGGTITLE:
			diggTitleSet.remove(position);
			break;
		}
		
		listData.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Does nothing on an empty list; otherwise removes the item at the last index together with
	 * its type-set entry.
	 */
	public void removeLast() {
		if (listData.size() > 0) {
			int last = listData.size() - 1;			
			remove(last);
		}
	}

	/**
	 * Clears from the tail one item at a time, so each removal goes through remove() and drops the
	 * type-set entry of the item being removed.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
}
