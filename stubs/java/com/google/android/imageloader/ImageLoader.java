/*
 * Stand-in for Google's ImageLoader library (com.google.android.imageloader):
 * a small working loader with only the members Forum Runner calls. It fetches
 * the image off the main thread (sending the given cookie string), decodes it
 * with BitmapFactory, sets it on the ImageView still bound to that URL, keeps
 * the bitmaps in memory and remembers the URLs that failed.
 */
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {
	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	public enum BindResult {
		OK, LOADING, ERROR
	}

	private static final int THREADS = 3;
	private static final int MAX_BITMAPS = 100;

	private static final WeakHashMap<Context, ImageLoader> loaders = new WeakHashMap<Context, ImageLoader>();

	private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final WeakHashMap<ImageView, String> views = new WeakHashMap<ImageView, String>();
	private final Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_BITMAPS;
		}
	};
	private final HashSet<String> errors = new HashSet<String>();
	private final HashMap<String, List<Request>> loading = new HashMap<String, List<Request>>();

	/**
	 * The loader of the application the context belongs to.
	 */
	public static ImageLoader get(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}

		synchronized (loaders) {
			ImageLoader loader = loaders.get(app);
			if (loader == null) {
				loader = new ImageLoader();
				loaders.put(app, loader);
			}
			return loader;
		}
	}

	public BindResult bind(ImageView view, String url, Callback callback, String cookie) {
		return bind(null, view, url, callback, cookie);
	}

	/**
	 * Same load; the adapter is told to redraw when the image has arrived.
	 */
	public BindResult bind(BaseAdapter adapter, ImageView view, String url, String cookie) {
		return bind(adapter, view, url, null, cookie);
	}

	public synchronized void clearErrors() {
		errors.clear();
	}

	public synchronized void removeAllBitmaps() {
		bitmaps.clear();
	}

	private synchronized BindResult bind(BaseAdapter adapter, ImageView view, String url, Callback callback, String cookie) {
		if (url == null || url.length() == 0 || errors.contains(url)) {
			views.remove(view);
			return BindResult.ERROR;
		}

		final URL parsed;
		try {
			parsed = new URL(url);
		} catch (IOException e) {
			views.remove(view);
			return BindResult.ERROR;
		}

		views.put(view, url);

		Bitmap bitmap = bitmaps.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return BindResult.OK;
		}

		view.setImageDrawable(null);

		List<Request> requests = loading.get(url);
		if (requests == null) {
			requests = new ArrayList<Request>();
			loading.put(url, requests);
			executor.execute(new Fetch(url, parsed, cookie));
		}
		requests.add(new Request(adapter, view, callback));

		return BindResult.LOADING;
	}

	/** Runs on the main thread once the fetch is over. */
	private void finish(String url, Bitmap bitmap, Throwable error) {
		List<Request> requests;
		synchronized (this) {
			requests = loading.remove(url);
			if (bitmap != null) {
				bitmaps.put(url, bitmap);
			} else {
				errors.add(url);
			}
		}

		if (requests == null) {
			return;
		}

		for (Request r : requests) {
			boolean bound;
			synchronized (this) {
				bound = url.equals(views.get(r.view));
			}

			if (bound) {
				if (bitmap != null) {
					r.view.setImageBitmap(bitmap);
					if (r.callback != null) {
						r.callback.onImageLoaded(r.view, url);
					}
				} else if (r.callback != null) {
					r.callback.onImageError(r.view, url, error);
				}
			}

			if (r.adapter != null && bitmap != null) {
				r.adapter.notifyDataSetChanged();
			}
		}
	}

	private static class Request {
		final BaseAdapter adapter;
		final ImageView view;
		final Callback callback;

		Request(BaseAdapter adapter, ImageView view, Callback callback) {
			this.adapter = adapter;
			this.view = view;
			this.callback = callback;
		}
	}

	private class Fetch implements Runnable {
		private final String url;
		private final URL parsed;
		private final String cookie;

		Fetch(String url, URL parsed, String cookie) {
			this.url = url;
			this.parsed = parsed;
			this.cookie = cookie;
		}

		public void run() {
			Bitmap bitmap = null;
			Throwable error = null;

			try {
				URLConnection connection = parsed.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (cookie != null && cookie.length() > 0) {
					connection.setRequestProperty("Cookie", cookie);
				}

				InputStream in = connection.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap == null) {
					error = new IOException("Cannot decode image " + url);
				}
			} catch (Throwable t) {
				error = t;
			}

			final Bitmap result = bitmap;
			final Throwable failure = error;
			handler.post(new Runnable() {
				public void run() {
					finish(url, result, failure);
				}
			});
		}
	}
}
