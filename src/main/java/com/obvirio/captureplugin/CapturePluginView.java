/*
 * Shows a banner image downloaded as a ZIP archive and opens the archive's link in the browser
 * when the image is tapped. visible stores the app id and builds the base URL, then load either
 * shows the cached bitmap or starts LoadTask. LoadTask reads a sequence number from shared
 * preferences, downloads the numbered archive (falling back to 01), and stores the next number. It
 * extracts banner.png and linkUrl.txt into bitmap_ and link_ with a small hand-written ZIP reader.
 * onPostExecute then shows and sizes the view on the UI thread, but only if visible_ is still set;
 * invisible clears that flag and hides the view while keeping the cached data.
 */
package com.obvirio.captureplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * CapturePluginView
 */
public class CapturePluginView extends ImageView {
	private Activity activity_;
	private int gravity_;
	/**
	 * Records the caller's request, which can differ from the real View visibility; onPostExecute
	 * checks it so a download that finishes after invisible leaves the view hidden.
	 */
	private boolean visible_ = false;
	private String apid_;
	private String uri_;
    /**
     * Display density, used to turn the bitmap's pixel size into layout size.
     */
    private float imageScale;
    /**
     * Set by LoadTask and reused by load; once both bitmap_ and link_ are non-null, this view
     * instance starts no further download.
     */
    private Bitmap bitmap_ = null;
    private String link_ = null;

    private final static String PREFERENCES_NAME = "appget";
    public final static String AGDX_URI = "http://ads.example/dxsp/spif/primg/";
    public final static String AGDX_FILENAME_IMAGE = "banner.png";
    public final static String AGDX_FILENAME_LINK = "linkUrl.txt";
	
	/*
	 * コンストラクタ
	 */
	public CapturePluginView(Activity activity) {
		super(activity);
		activity_ = activity;
		gravity_ = Gravity.TOP | Gravity.LEFT;
		apid_ = null;
		uri_ = null;
        visible_ = false;
        // Starts hidden so nothing shows until an image has been loaded and visible was called.
        setVisibility(View.INVISIBLE);
        // 画面サイズ調整
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        imageScale = metrics.density;
	}

	private void load() {
        // A download starts whenever either piece is missing; with both cached, the view is shown
        // at once without network access.
        if ((bitmap_ == null) || (link_ == null)) {
            LoadTask loadTask = new LoadTask();
            loadTask.execute(uri_);
        } else {
        	// The INVISIBLE check means a repeated visible call while already shown does not reset
        	// the image or its layout.
        	if (visible_ && getVisibility() == View.INVISIBLE) {
                // 画像設定
                setImageBitmap(bitmap_);
                setVisibility(View.VISIBLE);
                requestLayout();
                // サイズ調整
                float width = bitmap_.getWidth() * imageScale;
                float height = bitmap_.getHeight() * imageScale;
                setLayoutParams(new LinearLayout.LayoutParams((int)width, (int)height));
        	}
        }
    }

    /**
     * Capture Visible
     */
    public void visible(String apid, int gravity) {
        visible_ = true;
        apid_ = apid;
        // Base URL is AGDX_URI + apid + "/"; LoadTask appends a two-digit sequence number to it.
        uri_ = AGDX_URI+apid+"/";
        gravity_ = gravity;
        load();
    }

    /**
     * Capture Invisible
     */
    public void invisible() {
        visible_ = false;
        setVisibility(View.INVISIBLE);
    }

    /*
     * OnTouchEvent
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits so only the action code is compared.
		int action_masked = event.getAction() & MotionEvent.ACTION_MASK;
        if(action_masked == MotionEvent.ACTION_DOWN){
        	// Taps do nothing until a non-empty link has been loaded.
        	if (link_ != null && link_.length() > 0) {
        		try {
                    // scale animation
		        	ScaleAnimation anim = new ScaleAnimation(
		        	        1, 0.95f, 1, 0.95f, getWidth(), getHeight());
		        	// The pivot passed above is (getWidth(), getHeight()), the view's bottom-right
		        	// corner, so the image shrinks toward it to 95% over 50 ms.
		        	anim.setDuration(50);
		        	anim.setFillBefore(true);
		        	startAnimation(anim);		        	

		        	ScaleAnimation anim1 = new ScaleAnimation(
		        	        0.95f, 1, 0.95f, 1, getWidth(), getHeight());
		        	anim1.setDuration(50);
		        	anim1.setFillBefore(true);
		        	startAnimation(anim1);		        	
		        	// The browser launch waits for the restore animation to end, so the press
		        	// effect plays before the activity switches.
		        	anim1.setAnimationListener(new Animation.AnimationListener() {
		        		public void onAnimationEnd(Animation animation) {
			        		Uri uri = Uri.parse(link_);
			        		Intent intent = new Intent();
			        		intent.setAction(Intent.ACTION_VIEW);
			        		// standard browser call (not web-view)
			        		intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			        		intent.addCategory(Intent.CATEGORY_DEFAULT);
			        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
			        		intent.setData(uri);
			        		activity_.startActivity(intent);
        				}
        				public void onAnimationRepeat(Animation animation) {}
        				public void onAnimationStart(Animation animation) {}
        			});
        		} catch (Exception e) {
        		}
        	}
        }
		// Returning true claims the touch, so this view keeps receiving the rest of the gesture
		// after ACTION_DOWN.
		return true;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			// Any NullPointerException from the base draw is caught and that frame is skipped.
			super.draw(canvas);
		} catch (NullPointerException e) {
			// なぜかnullのことがある??
		}
    };
	
	/**
	 * 画像取得タスク
	 */
	private class LoadTask extends AsyncTask<String, Void, Void> {
		public LoadTask() {
			super();
		}

		protected void onPreExecute() {
        }

		/**
		 * Runs off the UI thread, so it only sets fields and preferences; every view change waits
		 * for onPostExecute.
		 */
		protected Void doInBackground(String... Uri) {
            // init from preferences
            int prno = getPreferencesInt(activity_, PREFERENCES_NAME, apid_, 1);
            // load zip
            byte[] data = getZip(Uri[0]+(prno < 10 ?  "0"+String.valueOf(prno):String.valueOf(prno)) );
            // The number above is zero-padded to two digits: prno 7 requests base + "07" and prno
            // 12 requests base + "12". If that archive is unavailable or lacks either file, the
            // sequence restarts at 01.
            if (data == null) {
                data = getZip(Uri[0]+"01");
                prno = 1;
            }
	        if (data != null) {
	        	// Saving prno + 1 makes the next LoadTask request the following archive; after
	        	// "03" succeeds the stored value becomes 4.
	        	setPreferencesInt(activity_, PREFERENCES_NAME, apid_, prno+1);
	            byte[] imageBin = getFileFromZip(data, AGDX_FILENAME_IMAGE);
	            if (imageBin != null) {
	            	bitmap_ = BitmapFactory.decodeByteArray(imageBin, 0, imageBin.length);
	            }
	            byte[] urlBin = getFileFromZip(data, AGDX_FILENAME_LINK);
	            if (urlBin != null) {
	            	try {
	            		link_ = new String(urlBin, "UTF-8");
	            	} catch (Exception e) {
	            		if (BuildConfig.DEBUG) Log.d("AgdxPluginView", e.toString());
	            	}
	            }
	        } else {
	        	// Clearing the bitmap keeps onPostExecute from showing anything and makes the next
	        	// load call retry the download.
	        	bitmap_ = null;
	        }
	        return null;
		}

		protected void onProgressUpdate(Void... values) {
		}
		
        protected void onPostExecute(Void values) {
        	if (bitmap_ != null && visible_) {
                // 画像設定
                setImageBitmap(bitmap_);
                setVisibility(View.VISIBLE);
                requestLayout();
                // サイズ調整
                float width = bitmap_.getWidth() * imageScale;
                float height = bitmap_.getHeight() * imageScale;
                setLayoutParams(new LinearLayout.LayoutParams((int)width, (int)height));
        	}
        }

        /**
         * Reads the whole response into memory and returns it only when it parses as an archive
         * holding both banner.png and linkUrl.txt; any exception, including one while parsing,
         * yields null.
         */
        private byte[] getZip(String uriString) {
	        HttpURLConnection http = null;
	        InputStream is = null;
	        byte[] binary = null;
	        boolean findImage = false;
	        boolean findLink = false;
	        int i = 0;

	        try {
	            URL url = new URL(uriString);
	            http = (HttpURLConnection) url.openConnection();

	            http.setRequestMethod("GET");
	            http.connect();
	            
	            is = http.getInputStream();
	            
                ByteArrayOutputStream bytearraybuffer = new ByteArrayOutputStream();
                byte temp[] = new byte[1024];
            	while (true) {
	                int len = is.read(temp); 
	                if (len < 0) {
	                	break;
	                }
	                bytearraybuffer.write(temp, 0, len);
            	} 
            	binary = bytearraybuffer.toByteArray();
	            
            	String[] fileList = getFileListFromZip(binary);
            	for (i=0; i<fileList.length; i++) {
            		if (AGDX_FILENAME_IMAGE.equals(fileList[i]))
            			findImage = true;
            		else if (AGDX_FILENAME_LINK.equals(fileList[i]))
            			findLink = true;
            	}
        		// After the loop i equals the entry count, so archives with fewer than two entries
        		// are rejected along with those missing either name.
        		if ((i <= 1) || (!findImage) || (!findLink)) {
        			binary = null;
        		}
	        } catch(Exception e) {
	        	binary = null;
	        } finally {
	        	try {
		            if(http != null) http.disconnect();
		            if(is != null) is.close();
	        	} catch (Exception e) {
	        		
	        	}        	
	        }
	        return binary;
        }
        
        /**
         * Walks the ZIP central directory. The end-of-central-directory record is 22 bytes, so
         * when the archive has no comment its directory offset sits at length-6 and its total
         * entry count at length-12.
         */
        public String[] getFileListFromZip(byte[] zipBin) {
        	int offset = 0;
        	int len = 0;

        	// central file header
        	offset = getLittleIntValue(zipBin, zipBin.length - 6);
        	// file number
        	len = getLittleShortValue(zipBin, zipBin.length - 12);
        	String[] file = new String[len];
        	for (int i=0; i<file.length; i++) {
        		// Within each 46-byte central header, +28 reaches the name length and the next two
        		// shorts are the extra and comment lengths; 18 more bytes reaches the name at byte
        		// 46.
        		offset += 28; 
        		len = getLittleShortValue(zipBin, offset);
        		// extra field and comment length
        		int extra = getLittleShortValue(zipBin, offset + 2) + getLittleShortValue(zipBin, offset + 4);
        		offset += 18; 
        		String fileName = new String(zipBin, offset, len);
        		file[i] = fileName;
        		offset += len + extra;
        	}
        	return file;
        }
        
        /**
         * Walks local file headers from the start of the archive, reading the compressed size at
         * +18, the name and extra lengths at +26 and +28, and the name at +30. Data is copied as
         * is without inflating, so the bytes are the entry's contents only for stored entries;
         * null means no entry matched.
         */
        public byte[] getFileFromZip(byte[] zipBin, String findFilename) {
            int i = 0;
        	int offset = 0;
        	int fileSize = 0;
        	int len = 0;
            byte[] binary = null; 

            // file number
            int fileNum = getLittleShortValue(zipBin, zipBin.length - 12);
            for (i=0; i<fileNum; i++) {
            	offset += 18; 
            	fileSize = getLittleIntValue(zipBin, offset);
            	
            	offset += 8; 
            	len = getLittleShortValue(zipBin, offset);
            	int extra = getLittleShortValue(zipBin, offset + 2);
            	offset += 4; 
        		String fileName = new String(zipBin, offset, len);

        		offset += len + extra;
        		if (fileName.equals(findFilename)) {
            		binary = new byte[fileSize];
                    System.arraycopy(zipBin, offset, binary, 0, fileSize);
            		break;
            	}
        		// Skipping fileSize bytes lands on the next local header.
        		offset += fileSize;
            }
        	return binary;
        }
        
    	public int getIntValue(byte[] buf, int offset) {
            return (((int)buf[offset]&0xFF)<<24 |
            		((int)buf[offset+1]&0xFF)<<16 |
            		((int)buf[offset+2]&0xFF)<<8  |
            		(int)buf[offset+3]&0xFF);
    	}
        /**
         * Little-endian, the byte order ZIP fields use; getIntValue and getShortValue read
         * big-endian order instead.
         */
        public int getLittleIntValue(byte[] buf, int offset) {
            return (((int)buf[offset+3]&0xFF)<<24 |
            		((int)buf[offset+2]&0xFF)<<16 |
            		((int)buf[offset+1]&0xFF)<<8  |
            		(int)buf[offset]&0xFF);
    	}

    	public short getShortValue(byte[] buf, int offset) {
    		return (short)(((buf[offset]&0xFF)*256 + (buf[offset+1]&0xFF))&0xFFFF);
    	}
    	public short getLittleShortValue(byte[] buf, int offset) {
    		return (short)(((buf[offset+1]&0xFF)*256 + (buf[offset]&0xFF))&0xFFFF);
    	}

        /* shared preferences read */
        public int getPreferencesInt(Context context,
                                     String name, String key, int defaultValue) {
            // Returns 1, not defaultValue, when reading the preferences throws.
            int ret = 1;
            try {
                Context appContext = context.getApplicationContext();
                SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_WORLD_READABLE+Context.MODE_WORLD_WRITEABLE);
                ret = sp.getInt(key, defaultValue);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) Log.d("CapturePluginView", e.toString());
            }
            return ret;
        }
        /* shared preferences update */
        public void setPreferencesInt(Context context,
                                      String name, String key, int value) {
            try {
                Context appContext = context.getApplicationContext();
                SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_WORLD_READABLE+Context.MODE_WORLD_WRITEABLE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(key, value);
                // commit writes synchronously on the calling background thread.
                editor.commit();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) Log.d("CapturePluginView", e.toString());
            }
        }
	}
}
