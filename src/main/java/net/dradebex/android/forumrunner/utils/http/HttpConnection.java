/*
 * Runs one HTTP request on a worker thread and reports its progress and result to an Android
 * Handler as messages. A caller sets the request up with get, post, postReturn, put, delete,
 * upload or bitmap; each of these goes through create, which stores the request and hands this
 * instance to ConnectionManager, then returns it as a Runnable. run builds a fresh
 * DefaultHttpClient that shares the DatabaseCookieStore, executes the request, and passes the
 * response to processEntity for text or processBitmapEntity for images. Both send a success
 * message unless cancelRequest is set, and when run finishes it tells ConnectionManager through
 * didComplete.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dradebex.android.forumrunner.Branding;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This describes an HTTP connection with given parameters.  It expects a
 * handler which will be called on success, with more data than you know what
 * to do with.
 */
public class HttpConnection implements Runnable {
	/**
	 * messages
	 */
    public static final int DID_START = 0;
    /**
     * Message codes sent to the handler: DID_ERROR carries the exception, DID_SUCCEED carries the
     * response text or a Bitmap, DID_PROGRESS and DID_UPLOAD_SUCCEED carry Bundles with a
     * filename, and DID_SUCCEED_RETURN carries a Bundle with the result.
     */
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    public static final int DID_PROGRESS = 3;
    public static final int DID_UPLOAD_SUCCEED = 4;
    public static final int DID_SUCCEED_RETURN = 5;
    
    /**
     * Request kinds; their order matters because run sends every kind below BITMAP through
     * processEntity.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int UPLOAD = 4;
    private static final int POST_RETURN = 5;
    private static final int BITMAP = 6;
	
    private DefaultHttpClient httpClient;
    private List<NameValuePair> params;
    private DatabaseCookieStore cookieStore;
    
    private Handler handler;
    private int method;
    private String url;
    private String data;
    private Object object;
    /**
     * Checked only after the response arrives: when set, no success message is sent, although
     * DID_START has already gone out.
     */
    public boolean cancelRequest = false;

    public HttpConnection(Handler _handler, DatabaseCookieStore cStore) {
        this.handler = _handler;
        this.params = new ArrayList<NameValuePair>(2);
        this.cookieStore = cStore;
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this
     * constructor must be called on a thread that has one.
     */
    public HttpConnection(DatabaseCookieStore cStore) {
        this(new Handler(), cStore);
    }
    
    
    /**
     * Each call overwrites the stored method, url, data and object, so one instance describes one
     * request at a time, while params keeps whatever addParam has added.
     */
    public Runnable create(int _method, String _url, String _data, Object _object) {
    	method = _method;
    	url = _url;
    	data = _data;
    	object = _object;
    	
    	ConnectionManager.getInstance().push(this);
    	return this;
    }
    
    /**
     * GET method
     * @param _url the url for the connection
     */
    public Runnable get(String _url) {
    	return create(GET, _url, null, null);
    }
    
    public Runnable post(String _url) {
    	return create(POST, _url, null, null);
    }
    
    public Runnable postReturn(String _url) {
    	return create(POST_RETURN, _url, null, null);
    }
    
    public Runnable postReturn(String _url, Object o) {
    	return create(POST_RETURN, _url, null, o);
    }
    

    /**
     * Parameters become form fields for POST and POST_RETURN, string parts for UPLOAD, and are
     * echoed into the POST_RETURN result bundle; GET, PUT, DELETE and BITMAP do not send them.
     */
    public void addParam(String name, String value) {
    	if (Branding.DEBUGGING)
    		Log.d("FR", String.format("Parameter: %s=%s", name, value));
        this.params.add(new BasicNameValuePair(name, value));
    }
    
    public Runnable put(String _url, String _data) {
    	return create(PUT, _url, _data, null);
    }
    
    public Runnable delete(String _url) {
    	return create(DELETE, _url, null, null);
    }

    public Runnable bitmap(String imageUrl) {
    	return create(BITMAP, imageUrl, null, null);
    }

    /**
     * Upload a file
     * @param _url the url to upload the file to
     * @param _data the path to the file to upload
     */
    public Runnable upload(String _url, String _data, String object) {
    	// The object string, when given, is used as the multipart field name of the file instead
    	// of "attachment".
    	return create(UPLOAD, _url, _data, object);
    }
    
    public Runnable upload(String _url, String _data) {
        return create(UPLOAD, _url, _data, null);
    }
    
    /**
     * Run this network action
     * 
     */
    public void run() {
        // DID_START is sent before any network work, so the handler sees it even when the request
        // later fails.
        if (handler != null) {
        	handler.sendMessage(Message.obtain(handler, DID_START));
        }

        // Handle the HTTP stuff
        HttpParams httpParams = new BasicHttpParams();
        // Turning off expect-continue makes the client send the body at once instead of waiting
        // for a 100 Continue reply.
        httpParams.setParameter("http.protocol.expect-continue", false);
        // Set timeout to 10 seconds
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        // Both the connect timeout and the socket read timeout are 10000 milliseconds.
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A new connection manager is created for every run and shut down once the request is
        // finished.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);

        this.httpClient = new DefaultHttpClient(cm, httpParams);
        // Sharing the database cookie store means cookies set by any response are persisted and
        // sent with later requests.
        this.httpClient.setCookieStore(cookieStore);

        if (Branding.DEBUGGING) {
        	Log.d("FR", String.format("Host: %s", this.url));
        }

        try {
            HttpResponse response = null;

            switch (this.method) {
            	case GET:
            		HttpGet get = new HttpGet(this.url);
            		get.setHeader("user-agent", "Forum Runner for Android");
            		response = this.httpClient.execute(get);
            		break;
            		
            	case POST:
            	case POST_RETURN:
            		HttpPost post = new HttpPost(this.url);
            		post.setHeader("user-agent", "Forum Runner for Android");
            		// Include version parameters
            		addParam("frv", Branding.FR_VERSION);
            		addParam("frp", "a");
            		if (!this.params.isEmpty()) {
            			post.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
            		} else {
            			post.setEntity(new StringEntity(this.data));
            		}
            		response = this.httpClient.execute(post);
            		break;
            		
            	case PUT:
            		HttpPut put = new HttpPut(this.url);
            		put.setHeader("user-agent", "Forum Runner for Android");
            		// PUT sends the data string as the raw body and ignores params.
            		put.setEntity(new StringEntity(this.data));
            		response = this.httpClient.execute(put);
            		break;
            		
            	case DELETE:
            		HttpDelete delete = new HttpDelete(this.url);
            		delete.setHeader("user-agent", "Forum Runner for Android");
            		response = this.httpClient.execute(delete);
            		break;
            		
            	case UPLOAD:
            		HttpPost upload = new HttpPost(this.url);
            		upload.setHeader("user-agent", "Forum Runner for Android");
            		File f = new File(this.data);
            		FileBody fb = new FileBody(f);
            		// The file size is captured once so the progress listener can turn byte counts
            		// into percentages.
            		final long fileSize = f.length();
            		CountingMultipartEntity.ProgressListener pl = new CountingMultipartEntity.ProgressListener() {
						public void transferred(long num) {
							// Counts are capped at the file size; for example, 512 bytes of a
							// 2048-byte file gives 0.25 times 100, which rounds to 25, and an
							// empty file gives 0 divided by 0, which Math.round turns into 0.
							if (num > fileSize) {
								num = fileSize;
							}
							long percentage = Math.round((num*1.0 / fileSize*1.0) * 100.0);
							Bundle b = new Bundle();
							b.putLong("percentage", percentage);
							b.putString("filename", data);
							if (handler != null) {
								Message m = Message.obtain(handler, DID_PROGRESS, b);
								handler.sendMessage(m);
							}
						}
            		};
            		MultipartEntity mpEntity = new CountingMultipartEntity(pl);
                    if (object != null && object instanceof String) {
                    	mpEntity.addPart((String) object, fb);
                    } else {
                        mpEntity.addPart("attachment", fb);
                    }
                    
                    // Each parameter becomes a separate text part next to the file part.
                    if (!this.params.isEmpty()) {
                    	for (NameValuePair pair : this.params) {
                    		mpEntity.addPart(pair.getName(), new StringBody(pair.getValue()));
                    	}
                    }
            		upload.setEntity(mpEntity);
            		response = this.httpClient.execute(upload);
            		break;
            		
            	case BITMAP:
            		HttpGet bget = new HttpGet(url);
            		bget.setHeader("user-agent", "Forum Runner for Android");
            		response = this.httpClient.execute(bget);
            		// The bitmap response is decoded here because the check below sends only the
            		// other kinds to processEntity.
            		processBitmapEntity(response.getEntity());
            		break;
            }
            
            if (this.method < BITMAP) {
            	processEntity(response.getEntity());
            }
        } catch (Exception e) {
            // Any exception, including one thrown while reading or decoding the response, is
            // reported as DID_ERROR with the exception as the message object.
            if (handler != null) {
            	handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
            }
        }
        // Shutdown and the completion callback run after both success and a caught failure, so
        // ConnectionManager is told even when the request failed.
        cm.shutdown();
        ConnectionManager.getInstance().didComplete(this);

    }

    private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {
    	// Need to add check for content encoding (gzip) and decode accordingly
    	
    	if (!this.cancelRequest) {
    		// readLine strips line terminators, so the result is all response lines joined with no
    		// separators.
    		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
    		String result = "", buffer = "";
    
    		while ((buffer = br.readLine()) != null) {
    			result += buffer;
    		}
    
    		Message messageToParent = null;
    		
            if (this.method == UPLOAD) {
            	Bundle b = new Bundle();
            	b.putString("result", result);
            	b.putString("filename", data);
            	if (handler != null) {
            		messageToParent = Message.obtain(this.handler, DID_UPLOAD_SUCCEED, b);
            	}
            } else if (this.method == POST_RETURN) {
            	Bundle b = new Bundle();
            	// Every parameter is copied into the bundle, including frv and frp, so the handler
            	// can tell which request the result belongs to.
            	for(NameValuePair pair : params) {
            		b.putString(pair.getName(), pair.getValue());
            	}
            	
            	if (this.object != null) {
            		// A non-Serializable object throws ClassCastException here, which run catches
            		// and reports as DID_ERROR.
            		b.putSerializable("object", (Serializable)this.object);
            	}
            	
            	b.putString("result", result);
            	if (handler != null) {
            		messageToParent = Message.obtain(this.handler, DID_SUCCEED_RETURN, b);
            	}
            } else {
    			if (handler != null) {
    				messageToParent = Message.obtain(this.handler, DID_SUCCEED, result);
    			}
            }
    
            if (Branding.DEBUGGING) {
            	Log.d("FR", "Received: " + result);
            }

            if (handler != null) {
            	handler.sendMessage(messageToParent);
            }
    	}
    }
    
    private void processBitmapEntity(HttpEntity entity) throws IOException {
    	if (!this.cancelRequest) {
	        // Buffering the entity reads the whole body into memory before decoding; BitmapFactory
	        // returns null for data it cannot decode, and that null is still sent as DID_SUCCEED.
	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        Bitmap b = BitmapFactory.decodeStream(bufHttpEntity.getContent());
	        if (handler != null) {
	        	handler.sendMessage(Message.obtain(handler, DID_SUCCEED, b));
	        }
    	}
    }
}
