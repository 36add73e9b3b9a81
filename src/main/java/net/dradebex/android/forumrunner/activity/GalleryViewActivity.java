/*
 * Shows a strip of thumbnails from an intent-supplied list of image maps, each with an "img"
 * full-size URL and a "tmb" thumbnail URL, next to a large view of the chosen image, and lets the
 * user save that image to external storage. onCreate can rewrite both URLs to go through the
 * forum's image.php resizer, turns "&amp;" back into "&" in full-size URLs, then sets up the
 * adapter and shows the image whose URL matches the "selectedImage" extra. Clicks and selections
 * in the strip update the shared `selected` index, which the save menu item reads. Saving
 * downloads on a worker thread, then posts to `handler` to show a toast and connect the media
 * scanner. The scanner callbacks are re-posted to `handler`, which requests a scan of
 * `savedImageFilename` and disconnects once it completes.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.Theme;

public class GalleryViewActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Assigned in onCreate and read by the adapter, the menu handler, the listeners and the save
	 * thread's posted toasts.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private ImageView imageView;
	private ImageLoader imageLoader;
	private Gallery gallery;
	private ImageAdapter adapter;
	/**
	 * Intent extra whose maps are edited in place by onCreate; entries are looked up by the "img"
	 * and "tmb" keys.
	 */
	private ArrayList<HashMap<String, String>> frImages;
	/**
	 * Index into frImages used by the save action; it stays 0 if no entry matches "selectedImage"
	 * and no selection event has fired.
	 */
	private int selected;
	private MediaScannerConnection mediaScannerConnection;
	/**
	 * Path of the most recently written file, set on the main thread just before connect(); it is
	 * cleared to null when a scan reports no URI.
	 */
	private String savedImageFilename;
	private Handler handler;
	/**
	 * Both callbacks are forwarded through `handler`, so the activity's own methods run on the
	 * thread that created it. `handler` is assigned in onCreate, before connect() can ever be
	 * called.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mediaScanConnClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			Log.i("FR", "MediaScannerConnectionClient.onMediaScannerConnected...");
			handler.post(new Runnable() {
				@Override
				public void run() {
					GalleryViewActivity.this
							.onMediaScannerConnected();
				}
			});
		}

		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			Log.i("FR", "MediaScannerConnectionClient.onScanCompleted: path "
					+ path + ", uri " + uri);
			handler.post(new Runnable() {
				@Override
				public void run() {
					GalleryViewActivity.this.onScanCompleted(path,
							uri);
				}
			});
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme has to be applied before super.onCreate and setContentView inflate any views.
    	setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.galleryview);
    	mainApp = (ForumRunnerApplication) getApplicationContext();

    	gallery = (Gallery)findViewById(R.id.gallery);
    	imageView = (ImageView)findViewById(R.id.image);
    	imageLoader = ImageLoader.get(this);
    	frImages = (ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("frImages");
    	Integer w = (Integer)Branding.options.get("FR_RESIZE_PHOTOS_WIDTH");
    	Integer h = (Integer)Branding.options.get("FR_RESIZE_PHOTOS_HEIGHT");
    	if(w != null && h != null && ForumRunnerApplication.settings.getBoolean("remoteThumbnailer", false)) {
	    	HashMap<String, String> image;
	    	for(int i = 0; i < frImages.size(); i++) {
	    		image = frImages.get(i);
	    		// An exception such as a missing "tmb" value is logged and skipped, and any "img"
	    		// rewrite done before it is kept.
	    		try {
	    			if(image.get("img").indexOf("forumrunner/image.php") == -1) {
			    		String url = image.get("img");
			    		image.put("img", String.format("%s/forumrunner/image.php?w=%d&h=%d&url=%s", mainApp.getForumData().get("forumURL"), w, h, URLEncoder.encode(url, "US-ASCII")));
	    			}
	    			if(image.get("tmb").indexOf("forumrunner/image.php") == -1) {
			    		String url = image.get("tmb");
			    		image.put("tmb", String.format("%s/forumrunner/image.php?w=%d&h=%d&url=%s", mainApp.getForumData().get("forumURL"), w, h, URLEncoder.encode(url, "US-ASCII")));
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		frImages.set(i, image);
	    	}
    	}
    	String img;
    	HashMap<String, String> image;
    	// Only "img" values are unescaped, for example "a.php?x=1&amp;y=2" becomes
    	// "a.php?x=1&y=2". An ampersand inside a rewritten url parameter is already encoded as
    	// %26, so it is not matched here.
    	for(int i = 0; i < frImages.size(); i++) {
    		image = frImages.get(i);
    		if(image.get("img") != null && image.get("img").indexOf("&amp;") != - 1) {
	    		img = image.get("img").replace("&amp;", "&");
	    		image.put("img", img);
	    		frImages.set(i, image);
    		}
    	}
    	for(int i = 0; i < frImages.size(); i++) {
    		image = frImages.get(i);
    		Log.d("FR", String.format("img: %s  tmb: %s", image.get("img"), image.get("tmb")));
    	}
    	// Created here but connected only after a successful save.
    	mediaScannerConnection = new MediaScannerConnection(this, mediaScanConnClient);
    	handler = new Handler();
    	adapter = new ImageAdapter(this, frImages);
    	gallery.setAdapter(adapter);
    	gallery.setOnItemClickListener(this);
    	gallery.setOnItemSelectedListener(this);
    	// The match is against the rewritten and unescaped "img" value, so the caller's URL has to
    	// equal it after those changes. When nothing matches, no image is bound here.
    	String selectedImage = getIntent().getStringExtra("selectedImage");
    	String imageURL;
    	for(int i = 0; i < frImages.size(); i++) {
    		HashMap<String, String> frImage = frImages.get(i);
    		imageURL = frImage.get("img");
    		if(imageURL.equals(selectedImage)) {
    			gallery.setSelection(i);
    			selected = i;
    			String cookieString = null;
    			try {
    				// Sends the cookie store's cookies for that URL with the load; if the URI
    				// cannot be parsed, the image loads without cookies.
    				cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(imageURL));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			imageLoader.bind(imageView, imageURL, null, cookieString);
    			break;
    		}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.galleryview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled; returning false for anything else leaves it to other
        // handlers.
        switch (item.getItemId()) {
        case R.id.saveimage:
        	String cookieString = null;
        	URI uri;

        	try {
				// Cookies are looked up on the main thread, then captured in final locals for the
				// worker thread.
				uri = new URI(frImages.get(selected).get("img"));
	        	cookieString = mainApp.cookieStore.getCookieStringForURI(uri);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		final String imageCookie = cookieString;
    		final String imageURL = frImages.get(selected).get("img");
    		new Thread(new Runnable() {
    			public void run() {
    				InputStream is = null;
    				try {
    					URL url = new URL(imageURL);
    					URLConnection ucon = url.openConnection();
    					ucon.setRequestProperty("Cookie", imageCookie);
    					// The content type decides whether the file is written at all. Anything
    					// other than jpeg, png or gif falls through to the error toast, and a null
    					// type throws and is caught below.
    					String contentType = ucon.getContentType();
    					is = ucon.getInputStream();

    					String mediaPath = Environment.getExternalStorageDirectory().toString();
    					Time ts = new Time();
    					ts.setToNow();

    					// The first matching type picks the extension, for example "image/jpeg"
    					// gives "jpg".
    					if (contentType.contains("jpeg") || contentType.contains("png") || contentType.contains("gif")) {
    						String extension = "png";
    						if (contentType.contains("jpeg")) {
    							extension = "jpg";

    						} else if (contentType.contains("png")) {
    							extension = "png";

    						} else if (contentType.contains("gif")) {
    							extension = "gif";
    						}

    						// The name follows the pattern ForumRunner_YYYYMMDD_HHMMSS.ext in
    						// local time. Two saves in the same second with the same extension
    						// write to the same file, and FileOutputStream truncates it.
    						final File fp = new File(mediaPath, ts.format("ForumRunner_%Y%m%d_%H%M%S.") + extension);
    						byte[] buf = new byte[1024];
    						int len;
    						OutputStream fpStream = null;

    						try {
    							fpStream = new FileOutputStream(fp);

    							// Copies the response in 1 KB chunks until read signals end of
    							// stream.
    							while((len = is.read(buf)) > 0) {
    								fpStream.write(buf, 0, len);
    							}

    							fpStream.close();

    							// Toasts and field updates are posted because this code runs on
    							// the worker thread; the filename is set before connect(), so
    							// onMediaScannerConnected reads the new path.
    							handler.post(new Runnable() {
    								public void run() {
    									Toast.makeText(mainApp, MessageFormat.format(getString(R.string.bitmapsaved), fp.getName()), Toast.LENGTH_LONG).show();
    									savedImageFilename = fp.toString();

    									// Tell the media scanner about the new file so that it is
    									// immediately available to the user.
    									if(mediaScannerConnection != null)
    										mediaScannerConnection.connect();
    								}
    							});
    							// Skips the error toast; the finally block still closes the input
    							// stream.
    							return;
    						} catch (IOException e) {
    							e.printStackTrace();
    							try {
    								if (fpStream != null) fpStream.close();
    							} catch (IOException ce) { }
    							// Deletes the partial file after a write failure, then falls
    							// through to the error toast.
    							fp.delete();
    						}
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				} finally {
    					try {
    						if (is != null) is.close();
    					} catch (IOException e) { }
    				}

    				// Reached after an unsupported content type, any caught exception, or a failed
    				// write.
    				handler.post(new Runnable() {
    					public void run() {
    						Toast.makeText(mainApp, R.string.bitmaperror, Toast.LENGTH_LONG).show();
    					}
    				});
    			}
    		}).start();
        	return true;
        }

        return false;
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Keeps `selected` in step with a tapped thumbnail so the save action targets the image
    	// being shown.
    	selected = position;
    	String cookieString = null;
    	String imageURL = ((HashMap<String,String>)adapter.getItem(position)).get("img");
    	try {
			cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(imageURL));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	imageLoader.clearErrors();
    	imageLoader.bind(imageView, imageURL, null, cookieString);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Selection changes that come without a click, such as flinging or key navigation, also
		// move `selected` and reload the large image.
		selected = position;
		String cookieString = null;
		String imageURL = ((HashMap<String,String>)adapter.getItem(position)).get("img");
		try {
			cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(imageURL));
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageLoader.clearErrors();
		imageLoader.bind(imageView, imageURL, null, cookieString);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Runs on the main thread and scans the file saved last.
	 */
	private void onMediaScannerConnected() {
		Log.i("FR", "onMediaScannerConnected()...");
		Log.i("FR", "- Requesting scan for file: " + savedImageFilename);
		// The mime type is null, so MediaScanner works out the file's
		// mime type itself
		mediaScannerConnection.scanFile(savedImageFilename, null);
	}

	/**
	 * Disconnects after each scan, so the next save reconnects through connect().
	 */
	private void onScanCompleted(final String path, final Uri uri) {
		Log.i("FR", "onScanCompleted: path " + path + ", uri " + uri);
		mediaScannerConnection.disconnect();

		if(uri == null) {
			Log.w("FR", "onScanCompleted: scan failed.");
			savedImageFilename = null;
		}
	}

	/**
	 * Non-static so it can use the activity's obtainStyledAttributes and shared imageLoader; a
	 * null list is treated as empty.
	 */
	public class ImageAdapter extends BaseAdapter {
       	private int galleryItemBackground;
        private Context ctx;
        private ArrayList<HashMap<String, String>> images;

        public ImageAdapter(Context ctx, ArrayList<HashMap<String, String>> images) {
            this.ctx = ctx;
            if(images == null)
            	this.images = new ArrayList<HashMap<String, String>>();
            else
            	this.images = images;
            // Reads the first attribute of the GalleryView styleable as the item background
            // resource, or 0 if it is unset. The TypedArray must be recycled after use.
            TypedArray a = obtainStyledAttributes(R.styleable.GalleryView);
            galleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        @Override
        public int getCount() {
        	return images.size();
        }

        @Override
        public Object getItem(int position) {
        	return images.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Builds a new 100x100 ImageView on every call, ignoring convertView, and loads the
        	// "tmb" URL into it with that URL's cookies.
        	ImageView i = new ImageView(ctx);
        	i.setLayoutParams(new Gallery.LayoutParams(100, 100));
        	i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	String cookieString = null;
        	String thumbnailURL = images.get(position).get("tmb");
        	try {
    			cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(thumbnailURL));
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			imageLoader.bind(this, i, thumbnailURL, cookieString);
			i.setBackgroundResource(galleryItemBackground);

            return i;
        }

    }
}
