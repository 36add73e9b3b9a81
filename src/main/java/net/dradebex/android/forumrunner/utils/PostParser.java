/*
 * Turns a post's HTML text into a tree of Android views. convert runs the TagSoup SAX parser with
 * this object as content handler: characters() gathers whitespace-collapsed text in currentString,
 * and the tag handlers push and pop LinearLayouts on layoutStack. Pending text is flushed into the
 * innermost open layout, or topLayout, before the structure changes. Plain img sources wait in
 * imageStack and become thumbnail grids when later text arrives, a block closes or parsing ends,
 * while frimg tags become full-size images at once. Flushed text is split into plain TextViews and
 * clickable links wherever http or https URLs appear, and frImages is the shared image list handed
 * to the gallery.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.GalleryViewActivity;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.Post;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PostParser implements ContentHandler {

	private LinearLayout topLayout;
	/**
	 * Open containers, innermost last. A container joins its parent only when it is popped by
	 * end() or makeLink, so its children are added first.
	 */
	private ArrayList<LinearLayout> layoutStack=new ArrayList<LinearLayout>();
	/**
	 * Text gathered since the last flush. characters() keeps runs of spaces and newlines down to
	 * one space, and br end tags add a literal newline.
	 */
	private StringBuilder currentString=new StringBuilder();
	/**
	 * src values of img tags not yet laid out; dumpImages empties it.
	 */
	private ArrayList<String> imageStack = new ArrayList<String>();
	/**
	 * Target of the link being built. startA sets it from the tag, URL detection in
	 * outputCurrentString sets it from the text, and makeLink stores it in the link view.
	 */
	private String href;
	private volatile ForumRunnerApplication mainApp;
	private ImageLoader imageLoader;
    private XMLReader mReader;
    /**
     * Maps with "img" (full URL) and "tmb" (URL actually loaded) keys; dumpImages reuses matching
     * entries and appends new ones.
     */
    public ArrayList<HashMap<String,String>> frImages;

	/**
	 * The content handler is installed on the parser in convert, not here.
	 */
	public PostParser(ForumRunnerApplication mainApp, Parser parser, ImageLoader imageLoader, ArrayList<HashMap<String,String>> frImages) {
		this.mainApp = mainApp;
		this.imageLoader = imageLoader;
		this.frImages = frImages;
        mReader = parser;

	}

	/**
	 * Parsing is synchronous and each element event builds views along the way; IO and SAX
	 * failures are rethrown unchecked. Afterwards, queued images and any trailing text are flushed
	 * so nothing gathered after the last tag is lost.
	 */
	public void convert(Post post, LinearLayout topLayout) {
		this.topLayout = topLayout;
        mReader.setContentHandler(this);
        
        try{
            mReader.parse(new InputSource(new StringReader(post.postText)) );
        } catch (IOException e){
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
		
        if (imageStack.size() > 0)
        	dumpImages();
        
        outputCurrentString(topLayout);
	}

	/**
	 * Shrinks each run of three or more newlines to two and removes edge newlines. For example
	 * "\n\na\n\n\n\nb\n" becomes "\n\na\n\n\nb\n", trim gives "a\n\n\nb", and a second pass gives
	 * "a\n\nb". The trim also strips edge spaces, but only when a triple newline was present.
	 */
	private String stripNewlines(String string) {
		while (string.contains("\n\n\n"))
			string=string.replaceAll("\n\n\n", "\n\n").trim();
		
		while (string.startsWith("\n"))
			string=string.substring(1);
		
		while (string.endsWith("\n"))
			string=string.substring(0,string.length()-1);
		
		return string;
	}
	
	/**
	 * Empties currentString into layout. Nothing is added when the stripped text is empty. Text
	 * without a URL becomes one TextView, indented 5 on the left only when a container is open.
	 */
	private void outputCurrentString(LinearLayout layout) {
		StringBuilder out = new StringBuilder(stripNewlines(currentString.toString()));
		currentString.delete(0, currentString.length());
		
		if (out.toString().equalsIgnoreCase("\n\n"))
			return;

		if (out.toString().equalsIgnoreCase("\n"))
			return;

		if (out.length() == 0)
			return;
		
		int pos = -1;
		
		if (out.indexOf("http://") != -1 || out.indexOf("https://") != -1) {
			while (out.indexOf("http://") >= 0 || out.indexOf("https://") >= 0) {
				pos = out.indexOf("http://");
				int securePos = out.indexOf("https://");
				if (pos == -1 || (securePos != -1 && securePos < pos))
					pos = securePos;

				if (pos > 0) {
					TextView tv = new TextView(layout.getContext());
					// Only the single whitespace character directly before the URL is dropped.
					tv.setText(out.substring(0, Character.isWhitespace(out.charAt(pos-1)) ? pos-1 : pos));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Theme.getFontSize());
			    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    	lp.setMargins(layoutStack.size()>0?5:0, 5, 5, 5);
			    	tv.setLayoutParams(lp);
					layout.addView(tv);
					// The URL now starts at index 0.
					out.delete(0, pos);
				}
				
				// We now have a URL at the front. Find the end and make a link.
				pos = out.indexOf(" ");
				if (pos == - 1 || (out.indexOf("\n") != -1 && out.indexOf("\n") < pos))
					pos = out.indexOf("\n");

				if (pos < 0) {
					pos = out.length();
				}

				href = out.substring(0, pos);
				// Pushes a bare layout without flushing, since currentString is already empty.
				// makeLink pops it and attaches it to the innermost open layout or topLayout; the
				// URL serves as both target and title.
				start(false, false);
				makeLink(out.substring(0, pos));
				out.delete(0, pos);
			}

			if (out.length() > 0) {
				TextView tv = new TextView(layout.getContext());
				tv.setText(out);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Theme.getFontSize());
		    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    	lp.setMargins(layoutStack.size()>0?5:0, 5, 5, 5);
		    	tv.setLayoutParams(lp);
				layout.addView(tv);
			}
			
			return;
		}

		TextView tv = new TextView(layout.getContext());
		tv.setText(out);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Theme.getFontSize());
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.setMargins(layoutStack.size()>0?5:0, 5, 5, 5);
    	tv.setLayoutParams(lp);
		layout.addView(tv);
	}
	
	/**
	 * Only these tags change structure; text inside any other tag simply flows into currentString.
	 */
	private void handleStartTag(String tag, Attributes attributes) {
		if (tag.equalsIgnoreCase("br")) {
			return;
		} else if (tag.equalsIgnoreCase("blockquote")) {
			start(true, true);
		} else if (tag.equalsIgnoreCase("a")) {
			startA(attributes);
		} else if (tag.equalsIgnoreCase("img")) {
			startImg(attributes);
		} else if (tag.equalsIgnoreCase("frimg")) {
			startRawImg(attributes);
		} else if (tag.equalsIgnoreCase("div")) {
			start(true, true);
		}
	}
	
	/**
	 * A br produces both a start and an end event, and the newline is added on the end event only.
	 */
	private void handleEndTag(String tag) {
		if (tag.equalsIgnoreCase("br")) {
			currentString.append("\n");
		} else if (tag.equalsIgnoreCase("blockquote")) {
			end();
		} else if (tag.equalsIgnoreCase("div")) {
			end();
		} else if (tag.equalsIgnoreCase("a")) {
			endA();
		}
	}
	
	/**
	 * border gives the theme's quoted background. With output set, pending text is flushed into
	 * the current container first, so text before the block stays above it. topLayout must already
	 * be set by convert.
	 */
	private void start(boolean border, boolean output) {
		LinearLayout newLayout=new LinearLayout(topLayout.getContext());
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.setMargins(0, 0, 0, 0);
    	if (border)
    		newLayout.setBackgroundResource(Theme.getQuotedBackgroundResource());
    	newLayout.setLayoutParams(lp);
    	newLayout.setOrientation(LinearLayout.VERTICAL);

		if (output)
			if (layoutStack.size() > 0)
				outputCurrentString(layoutStack.get(layoutStack.size()-1));
			else
				outputCurrentString(topLayout);

		layoutStack.add(newLayout);
	}
	
	/**
	 * Queued images and text go into the closing container, which is then attached to the new
	 * innermost container or topLayout. Needs a matching start(), since on an empty stack get(-1)
	 * throws.
	 */
	private void end() {
    	if (imageStack.size() > 0)
    		dumpImages();
    	
		outputCurrentString(layoutStack.get(layoutStack.size()-1));
		LinearLayout newLayout = layoutStack.remove(layoutStack.size()-1);
		if (layoutStack.size() > 0) {
			LinearLayout top = layoutStack.get(layoutStack.size() - 1);
			top.addView(newLayout);
		} else
			topLayout.addView(newLayout);
	}
	
	/**
	 * href may be null when the tag has no href; a click on such a link then does nothing.
	 */
	private void startA(Attributes attributes) {
		start(false, true);
		href = attributes.getValue("", "href");
	}

	/**
	 * Flushing first keeps the images below the text that came before them.
	 */
	private void startImg(Attributes attributes) {
		if (layoutStack.size() > 0)
			outputCurrentString(layoutStack.get(layoutStack.size()-1));
		else
			outputCurrentString(topLayout);

		imageStack.add(attributes.getValue("", "src"));
	}

	/**
	 * Shown at natural size in a row of its own, right away. If the URI cannot be built,
	 * cookieString stays null and the image loads without cookies.
	 */
	private void startRawImg(Attributes attributes) {
    	if (layoutStack.size() > 0)
    		outputCurrentString(layoutStack.get(layoutStack.size()-1));
    	else
    		outputCurrentString(topLayout);
    	
    	LinearLayout top = topLayout;
    	if (layoutStack.size() > 0)
    		top = layoutStack.get(layoutStack.size()-1);
    	
		String url = attributes.getValue("", "src");
		LinearLayout.LayoutParams imageLP=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	imageLP.setMargins(5, 5, 5, 5);
		
		LinearLayout newLayout = new LinearLayout(top.getContext());
		newLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		top.addView(newLayout);
		
		ImageView imageView=new ImageView(newLayout.getContext());
		String cookieString = null;
		try {
	    	cookieString=mainApp.cookieStore.getCookieStringForURI(new URI(url));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		imageLoader.bind(imageView,url,null,cookieString);
		imageView.setLayoutParams(imageLP);						
		newLayout.addView(imageView);
	}

	/**
	 * The tag holds [href, link text] so the click handler works from the view alone. The link
	 * goes into the layout pushed by startA or by URL detection, which is then popped and attached
	 * to its parent.
	 */
	private void makeLink(String link) {
		TextView tv = new TextView(topLayout.getContext());
		tv.setClickable(true);
		ArrayList<String> linkObject = new ArrayList<String>();
		linkObject.add(href);
		linkObject.add(link);
		tv.setTag(linkObject);
		SpannableString content = new SpannableString(link);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Theme.getFontSize());
        tv.setTextColor(Color.BLUE);
        tv.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View widget) {
                    ArrayList<String> linkObject = (ArrayList<String>)widget.getTag();
                    String url = linkObject.get(0);
                    String urlTitle = linkObject.get(1);
                    if (url == null)
                    	return;

                    // Strips surrounding double quotes from the target.
                    while (url.startsWith("\"") && url.length() > 0)
                    	url = url.substring(1);
                    while (url.endsWith("\"") && url.length() > 0)
                    	url = url.substring(0, url.length()-1);

                    if (!url.startsWith("tt") && !url.startsWith("http"))
                    	url = "http://" + url;
                    
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                    	
                    	Context context=widget.getContext();
                    	
                    	if (uri.getScheme()!=null && uri.getScheme().equals("tt") && uri.getHost()!=null) {
                    		if (uri.getHost().equals("threadTableView")) {
                    			Intent i = new Intent(context, ThreadViewActivity.class);
                    			i.putExtra("threadID", Integer.valueOf(uri.getPathSegments().get(0)));
                    			i.putExtra("threadTitle", urlTitle);
                    			context.startActivity(i);
                    		} else if (uri.getHost().equals("forumTableView")) {
                    			Intent i = new Intent(context, ForumBrowserActivity.class);
                    			i.putExtra("forumID", Integer.valueOf(uri.getPathSegments().get(0)));
                 	        	i.putExtra("exitOnBack", true);
                    			i.putExtra("forumName", urlTitle);
                    			context.startActivity(i);
                    		} else if (uri.getHost().contains("profile")) {
                    			Intent i = new Intent(context, ProfileActivity.class);
                    			i.putExtra("userID", Integer.valueOf(uri.getPathSegments().get(0)));
                    			context.startActivity(i);
                    		}
                    	} else {
 	                        // When the data manager has both an API key and a sub ID, the external
 	                        // target is wrapped in a redirect URL carrying the encoded target and
 	                        // forum URL. If encoding fails, uri stays unwrapped.
 	                        if (DataManager.getInstance(mainApp).getViglinkAPIKey() != null && DataManager.getInstance(mainApp).getViglinkSubID() != null) {
 	                        	try {
 		                        	uri = Uri.parse("http://apicdn.viglink.com/api/click?key=" + DataManager.getInstance(mainApp).getViglinkAPIKey() + "&out=" + URLEncoder.encode(url, "UTF-8") + "&subId=" + DataManager.getInstance(mainApp).getViglinkSubID() + "&loc=" + URLEncoder.encode((String)mainApp.getForumData().get("forumURL"), "UTF-8"));
 	                        	}
 	                        	catch (Exception e) {
 	                        		e.printStackTrace();
 	                        	}
 	                        }

                    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            // Lets the browser reuse one window for links from this app.
                            i.putExtra("com.android.browser.application_id", context.getPackageName());
                    		context.startActivity(i);
                    	}
                	}
                }
            }
        );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setPadding(0, 3, 0, 3);
        
		LinearLayout newLayout = layoutStack.remove(layoutStack.size()-1);
    	newLayout.addView(tv);
		if (layoutStack.size() > 0) {
			LinearLayout top = layoutStack.get(layoutStack.size() - 1);
			top.addView(newLayout);
		} else {
			topLayout.addView(newLayout);
		}
	}

	/**
	 * Link text that is empty after stripping discards the pushed layout without attaching it.
	 * Otherwise makeLink gets the unstripped text.
	 */
	private void endA() {
		String out = stripNewlines(currentString.toString());
		if (out.equalsIgnoreCase("\n") || out.length() == 0) {
			currentString.delete(0, currentString.length());
			layoutStack.remove(layoutStack.size() - 1);
			return;
		}

		makeLink(currentString.toString());
		currentString.delete(0, currentString.length());
	}

	@SuppressWarnings("unchecked")
	private void dumpImages() {
		int i;
		LinearLayout top = topLayout;
		if (layoutStack.size() > 0)
			top = layoutStack.get(layoutStack.size()-1);
		LinearLayout newLayout = null;
    	LinearLayout.LayoutParams layerLP=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	LinearLayout.LayoutParams imageLP=new LinearLayout.LayoutParams(mainApp.getDIP(90), mainApp.getDIP(90));
    	imageLP.setMargins(5, 5, 5, 5);
    	int num = 3;
    	if (mainApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    		num = 4;

    	for (i=0; i < imageStack.size(); i++) {
			if (i % num == 0) {
				newLayout = new LinearLayout(top.getContext());
				newLayout.setLayoutParams(layerLP);
				top.addView(newLayout);
			}
		
			String url = imageStack.get(i);
			// Undoes &amp; escaping and encodes spaces; URLs that java.net.URL then rejects are
			// skipped.
			url = url.replaceAll("&amp;", "&")
			.replaceAll(" ", "%20");

			try {
				new URL(url);
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		
			ImageView imageView=new ImageView(newLayout.getContext());
			String cookieString = null;
			try {
		    	cookieString=mainApp.cookieStore.getCookieStringForURI(new URI(url));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// The tag keeps the full URL, before any thumbnail swap, so the gallery opens the
			// original.
			imageView.setTag(url);
				
			// Reuses a recorded thumbnail for this URL. Otherwise a new pair is recorded, routed
			// through the forum's image.php at 120x120 when the remoteThumbnailer setting is on
			// and the URL is not already an image.php one.
			boolean found = false;
			for (int j=0; j<frImages.size(); j++) {
				if (frImages.get(j).get("img").equals(url)) {
					url = frImages.get(j).get("tmb");
					found = true;
					break;
				}
			}
			if (!found) {
				HashMap<String, String> newImage = new HashMap<String, String>();
				newImage.put("img", url);
				if (!url.contains("forumrunner/image.php") && ForumRunnerApplication.settings.getBoolean("remoteThumbnailer", false))
					url = String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", mainApp.getForumData().get("forumURL"), Uri.encode(url));
				newImage.put("tmb", url);
				frImages.add(newImage);
			}
				
			imageLoader.bind(imageView, url, null, cookieString);
			imageView.setBackgroundResource(Theme.getThumbnailResource());
			imageView.setClickable(true);
			imageView.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						ImageView v=(ImageView)view;
						Intent i=new Intent(v.getContext(), GalleryViewActivity.class);
						i.putExtra("selectedImage", (String)v.getTag());
						i.putExtra("frImages", PostParser.this.frImages);
						v.getContext().startActivity(i);
					}
				}
			);
			imageView.setLayoutParams(imageLP);						
			newLayout.addView(imageView);
		}
		
		imageStack.clear();
    }

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Tag handlers compare names ignoring case.
		handleStartTag(localName, attributes);		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		handleEndTag(localName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each run of spaces and newlines becomes one space, and it is dropped entirely when the
		// last character so far is a space or newline or currentString is empty. For example "a \n
		// b" becomes "a b". Tabs and other whitespace pass through.
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < length; i++) {
			char c = ch[i + start];
			if ( c != ' ' && c != '\n') {
				sb.append(c); 
				continue; 
			}
	
			// Collapse runs of whitespace into a single space
			int lastLoc = sb.length();
			char last = lastLoc == 0 ? 
					(currentString.length() == 0 ? '\n' : currentString.charAt(currentString.length() - 1))
					: sb.charAt(lastLoc - 1); 
			if ( last != ' ' && last != '\n') {
				sb.append(' ');
			}
		}
		
		currentString.append(sb);
		
		// Images queued before this text are laid out now, so they appear above it once the text
		// is flushed.
		if (currentString.length() > 0 && imageStack.size() > 0)
        	dumpImages();
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
}
