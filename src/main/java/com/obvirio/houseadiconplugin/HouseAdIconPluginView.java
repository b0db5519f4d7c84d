/*
 * Shows one downloaded ad banner as a tappable image. visible stores the ad id and slot, builds
 * the address and calls load, which either shows the banner already held or starts LoadTask.
 * LoadTask fetches a ZIP archive over HTTP off the UI thread, pulls out the banner image and link
 * text with a small ZIP reader, then shows and sizes the image. bitmap_ and link_ are written by
 * the background task and read on the UI thread; visible_ decides whether a finished download
 * appears. A tap plays a press animation and opens the link.
 */
package com.obvirio.houseadiconplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HouseAdIconPluginView extends ImageView {
	/**
	 * Whether the icon has been asked to show; set by visible and cleared by invisible. The View's
	 * own visibility only turns VISIBLE once a banner is present.
	 */
	private boolean visible_ = false;

	/**
	 * Banner and link from the last successful download; load reuses them instead of downloading
	 * only when both are non-null.
	 */
	private Bitmap bitmap_ = null;
	private String link_ = null;

	private int gravity_;
	private String apid_;
	private String uri_;
	private Activity activity_;
	/**
	 * Slot string set by visible to "1", "2", "3" or "0"; LoadTask turns it into the two-digit end
	 * of the download address.
	 */
	private String number;
	
	/**
	 * Density read once at construction and used to pick the zoom applied to the banner.
	 */
	private int displaydpi;

	public static final String AGDX_URI = "http://ads.example/dxsp/spif/primg/";
	public static final String AGDX_FILENAME_IMAGE = "banner.png";
	public static final String AGDX_FILENAME_LINK = "linkUrl.txt";

	private static final String PREFERENCES_NAME = "appget";

	public HouseAdIconPluginView(Activity activity) {
		super(activity);

		activity_ = activity;
		// Gravity.LEFT (3) and Gravity.TOP (48) share no bits, so their sum equals LEFT | TOP.
		gravity_ = Gravity.LEFT + Gravity.TOP;
		apid_ = null;
		uri_ = null;
		visible_ = false;
		setVisibility(View.INVISIBLE);
		
		DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displaydpi = metrics.densityDpi;
	}

	/**
	 * Shows the banner only while the icon is requested and still hidden, so calls made while it
	 * is already showing change nothing. If either bitmap_ or link_ is missing, it starts a new
	 * download instead.
	 */
	private void load() {
		if (bitmap_ != null && link_ != null) {
			if (visible_ && getVisibility() == View.INVISIBLE) {
				try {
					setImageBitmap(bitmap_);

					setVisibility(View.VISIBLE);
					requestLayout();
					// Zoom follows the density bucket, from 0.75 at medium or lower up to 3 above
					// XXHIGH: a 100x50 banner at 320 dpi gets 1.5 and a 150x75 layout.
					float zoom=1.0f;
			        if (displaydpi <= DisplayMetrics.DENSITY_MEDIUM)
			        {
			        	zoom = 0.75f;
			        }
			        else if (DisplayMetrics.DENSITY_MEDIUM < displaydpi && displaydpi <= DisplayMetrics.DENSITY_HIGH)
			        {
			        	zoom = 1.0f;
			        }
			        else if (DisplayMetrics.DENSITY_HIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XHIGH)
			        {
			        	zoom = 1.5f;
			        }
			        else if (DisplayMetrics.DENSITY_XHIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XXHIGH)
			        {
			        	zoom = 2.0f;
			        }
			        else if (DisplayMetrics.DENSITY_XXHIGH < displaydpi)
			        {
			        	zoom = 3.0f;
			        }
			        
					float dw=bitmap_.getWidth()*zoom, dh=bitmap_.getHeight()*zoom;
					// The int casts truncate the size to whole pixels. LinearLayout params match
					// the parent that HouseAdIconPlugin.add builds.
					android.widget.LinearLayout.LayoutParams layout=new android.widget.LinearLayout.LayoutParams( (int)dw , (int)dh );
					
					setLayoutParams( layout );
				} catch (Exception e) {
		        }
			}
		} else {
			LoadTask task= new LoadTask();
			task.execute( uri_ );
		}
	}

	/**
	 * Any slot string other than "1", "2" or "3" is stored as "0". The address is rebuilt on every
	 * call from AGDX_URI, the ad id and a slash, and LoadTask appends the slot digits.
	 */
	public void visible(String apid, int gravity, String number) {
		visible_ = true;
		apid_ = apid;
		if("1".equals(number))
		{
			this.number = "1";
		}
		else if("2".equals(number))
		{
			this.number = "2";
		}
		else if("3".equals(number))
		{
			this.number = "3";
		}
		else
		{
			this.number = "0";
		}
		
		uri_=AGDX_URI;
		uri_+=apid;
		uri_+="/";
		
		gravity_ = gravity;
		load();
	}

	/**
	 * Hides the image at once and clears the request; the banner and link are kept, so the next
	 * visible call can show them without downloading.
	 */
	public void invisible() {
		visible_ = false;
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns true for every event, so the icon takes all touches inside its bounds and they do
	 * not reach the views beneath it. Only ACTION_DOWN with a non-empty link reacts. The image
	 * shrinks to 95% and grows back, each over 50 ms, pivoting on its bottom-right corner, and the
	 * link opens when the second animation ends.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits that multi-touch events carry in the action value.
		int action=event.getAction() & event.ACTION_MASK;
		if(action == android.view.MotionEvent.ACTION_DOWN)
		{
			if (link_ != null && link_.length() > 0) {
				try {
					final ScaleAnimation anim0 = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, getWidth(), getHeight());
					anim0.setDuration(50);
					anim0.setFillBefore(true);
					startAnimation(anim0);

					ScaleAnimation anim = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, getWidth(), getHeight());
					anim.setDuration(50);
					anim.setFillBefore(true);
					startAnimation(anim);

					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(final Animation animation) {
						}

						@Override
						public void onAnimationRepeat(final Animation animation) {
						}

						@Override
						public void onAnimationEnd(
								final Animation animation) {
							Uri uri = Uri.parse(link_);

							if(link_.startsWith("market://"))
							{
						        Intent market_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_));
		            			market_intent.addCategory(Intent.CATEGORY_DEFAULT);
		            			activity_.startActivity(market_intent);
							}
							else
							{
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setData(uri);
								try {
									activity_.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// no such browser on this device: any browser opens the link
									intent.setComponent(null);
									activity_.startActivity(intent);
								}
							}
						}
					});
				} catch (Exception e) {
		        }
			}
		}
		return true;
	}

	@Override
	public void draw(final Canvas cv) {
		try {
			super.draw(cv);
		} catch (NullPointerException ne) {
			// To avoid nullpointerexception error.
		}
	}

	/**
	 * Downloads the ad archive in the background and shows its banner.
	 */
	private class LoadTask extends AsyncTask<String, Void, Void> {
		public LoadTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs off the UI thread. The slot becomes a two-digit suffix: slot "2" gives prno 2, so
		 * the address ends in the ad id, a slash and "02". Because prno is at most 3, the "0"
		 * prefix is always added.
		 */
		@Override
		protected Void doInBackground(String... param) {
			int prno = 0;
			
			if("1".equals(number))
			{
				prno = 1;
			}
			else if("2".equals(number))
			{
				prno = 2;
			}
			else if("3".equals(number))
			{
				prno = 3;
			}
			else
			{
				prno = 0;
			}

			final byte[] zip=getZip( param[0]+( (prno<10)?"0"+prno:""+prno ) );
			if( zip!=null )
			{
				// After a valid download, prno+1 is stored in the PREFERENCES_NAME preferences
				// with the ad id as key; a failed download stores nothing.
				setPreferencesInt( activity_, PREFERENCES_NAME, apid_, (prno+1) );
				
				// Get image
				final byte[] bytes = getFileFromZip( zip, AGDX_FILENAME_IMAGE );
				if( bytes!=null )
				{
					// decodeByteArray yields null for bytes it cannot decode as an image, which
					// leaves the icon hidden.
					bitmap_ = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				// Get link
				final byte[] link = getFileFromZip( zip, AGDX_FILENAME_LINK );
				if( link!=null )
				{
					try
					{
						// If decoding the text fails, link_ keeps its earlier value.
						link_ = new String( link , "UTF-8" );
					}
					catch( Exception e )
					{
					}
				}
			}
			else
			{
				// A failed or invalid download clears only the banner, so onPostExecute shows
				// nothing; link_ keeps its earlier value.
				bitmap_ = null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread and shows the banner only if one was decoded and the icon is
			// still requested. It repeats load's sizing, but does not require the view to be
			// hidden or link_ to be set.
			if (bitmap_ != null) {
				if (visible_) {
				  try{
					setImageBitmap(bitmap_);
					
					setVisibility(View.VISIBLE);
					requestLayout();
					
					float zoom=1.0f;
			        if (displaydpi <= DisplayMetrics.DENSITY_MEDIUM)
			        {
			        	zoom = 0.75f;
			        }
			        else if (DisplayMetrics.DENSITY_MEDIUM < displaydpi && displaydpi <= DisplayMetrics.DENSITY_HIGH)
			        {
			        	zoom = 1.0f;
			        }
			        else if (DisplayMetrics.DENSITY_HIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XHIGH)
			        {
			        	zoom = 1.5f;
			        }
			        else if (DisplayMetrics.DENSITY_XHIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XXHIGH)
			        {
			        	zoom = 2.0f;
			        }
			        else if (DisplayMetrics.DENSITY_XXHIGH < displaydpi)
			        {
			        	zoom = 3.0f;
			        }
			        
					float dw=bitmap_.getWidth()*zoom, dh=bitmap_.getHeight()*zoom;
					android.widget.LinearLayout.LayoutParams layout=new android.widget.LinearLayout.LayoutParams( (int)dw , (int)dh );
					
					setLayoutParams( layout );
				  }catch(Exception e){
					  
				  }
				}
			}
		}

		/**
		 * Downloads the archive and returns it only if it holds both the banner and the link.
		 */
		private byte[] getZip( final String uri_ )
		{
			HttpURLConnection con = null;
			InputStream is        = null;
			try
			{
				URL url                      = new URL( uri_ );
		        con                          = ( HttpURLConnection )url.openConnection();
		        con.setRequestMethod("GET");
		        con.connect();
		        is                           = con.getInputStream();
		        ByteArrayOutputStream baos   = new ByteArrayOutputStream();
		        // The whole response is read into memory in 1 KB chunks until read returns -1.
		        byte[] buf                   = new byte[1024];
				int readBytes;
				while(true)
				{
					readBytes = is.read( buf );
					if(readBytes < 0){ break; }
					baos.write( buf , 0 , readBytes );
				}
				
				byte[] zip= baos.toByteArray();
				
				boolean existBanner=false, existLink=false;
				// Only entry names are checked: both names must appear and there must be at least
				// two entries. A malformed archive throws inside the parsers and ends in the catch
				// below, which also returns null.
				String[] list = getFileListFromZip( zip );
				for( int lp=0; lp<list.length; lp++ )
				{
					if( AGDX_FILENAME_IMAGE.equals( list[lp] ) == true )
					{
						existBanner = true;
					}
					else if( AGDX_FILENAME_LINK.equals( list[lp] ) == true )
					{
						existLink = true;
					}
				}
				
				// Correct data check
				if( !( list.length>1 && existBanner==true && existLink==true ) )
				{
					zip = null;	// Illegal zip data.
		        }
				return zip;
	        }
			catch(Exception e )
			{
				return null;
			}
			finally
			{
				try
				{
					// Errors during cleanup are ignored so they cannot replace the result already
					// returned.
					if( con!=null ){ con.disconnect(); }
					if( is!=null ){ is.close(); }
				}
				catch( Exception e )
				{
				}
			}
		}
		
		/**
		 * Reads the entry names from the archive's central directory.
		 */
		public String[] getFileListFromZip( final byte[] zip )
		{
			// These offsets from the end match the ZIP end-of-central-directory record only when
			// the archive has no trailing comment: the central directory offset sits 6 bytes from
			// the end and the total entry count 12 bytes from the end.
			int posi      = getLittleIntValue( zip , (zip.length-6) );
			int fileN     = getLittleShortValue( zip, (zip.length-12) );
			String[] list = new String[fileN];
			
			for( int lp=0; lp<list.length; lp++ )
			{
				// posi points at the start of a central directory header. The name length sits 28
				// bytes in, followed by the extra and comment lengths, and the name itself starts
				// at byte 46 (28 + 18).
				posi          += 28;
				int nameLength = getLittleShortValue( zip , posi );	// File name length
				int extraLength = getLittleShortValue( zip , posi+2 ) + getLittleShortValue( zip , posi+4 );	// Extra field and comment length
				posi          += 18;	// 2+2+4+4+4+2
				// Names are decoded with the platform default charset.
				list[lp]       = new String( zip , posi , nameLength );
				// Skipping the name, extra field and comment lands on the next header.
				posi          += nameLength + extraLength;
			}
			
			return list;
		}
		
		/**
		 * Walks the local file headers and returns the stored data of the named entry.
		 */
		public byte[] getFileFromZip( final byte[] zip ,final String name )
		{
			byte[] bytes = null;
			int fileZipSize , fileNameLength;
			String fileName;
			// Get number of file
			int fileN        = getLittleShortValue( zip , (zip.length-12) );
			// Starts at the first local file header at offset 0 and steps through the entries in
			// order, using the entry count from the end record.
			int posi        = 0;
			// Repeat
			for( int lp=0; lp<fileN; lp++ )
			{
				// In a local header, offset 18 holds the compressed size, 26 the name length and
				// 28 the extra length, and the name starts at 30. After the name and extra field,
				// posi points at the entry's data.
				posi += 18;
				fileZipSize = getLittleIntValue( zip , posi );
				posi += 8;
				fileNameLength = getLittleShortValue( zip , posi );
				int extraLength = getLittleShortValue( zip , posi+2 );
				posi += 4;
				fileName = new String( zip , posi , fileNameLength );
				posi += fileNameLength + extraLength;
				if( fileName.equals( name ) == true )
				{
					// The bytes are copied as stored, so they equal the file's contents only for
					// entries stored without compression.
					bytes = new byte[ fileZipSize ];
					System.arraycopy( zip , posi , bytes , 0 , fileZipSize );
					break;
				}
				
				posi += fileZipSize;
			}
			
			// Stays null when no entry has the given name.
			return bytes;
		}
		
		/**
		 * Big-endian reads: the first byte is the most significant.
		 */
		public int getIntValue( final byte[] bytes , final int startPosi )
		{
			return ((bytes[startPosi] & 0xFF) << 24) | ((bytes[startPosi+1] & 0xFF) << 16) | ((bytes[startPosi+2] & 0xFF) << 8) | (bytes[startPosi+3] & 0xFF);
		}
		
		/**
		 * Little-endian: bytes 10 00 00 00 give 16.
		 */
		public int getLittleIntValue( final byte[] bytes , final int startPosi )
		{
			return ((bytes[startPosi+3] & 0xFF) << 24) | ((bytes[startPosi+2] & 0xFF) << 16) | ((bytes[startPosi+1] & 0xFF) << 8) | (bytes[startPosi] & 0xFF);
		}
		
		public short getShortValue( final byte[] bytes , final int startPosi )
		{
			return (short)(( ((bytes[startPosi] & 0xFF)*256)+(bytes[startPosi+1] & 0xFF) ) & 0xFFFF);
		}
		
		/**
		 * Little-endian 16-bit read returned as a signed short, so values from 0x8000 up come back
		 * negative; bytes 05 00 give 5.
		 */
		public short getLittleShortValue( final byte[] bytes , final int startPosi )
		{
			return (short)(( ((bytes[startPosi+1] & 0xFF)*256)+(bytes[startPosi] & 0xFF) ) & 0xFFFF);
		}

		 /**
		  * Returns default_value when the key is absent, and 1 if reading the preferences throws.
		  */
		 public int getPreferencesInt(final Context activity,final String name,final String key,final int default_value)
		 {
			 int ret = 1;
			 try{
				 SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
				 ret = prefs.getInt(key, default_value);
			 }catch(Exception e){
			 }
			 return ret;
		 }

		 public void setPreferencesInt(final Context activity,final String name,final String key,final int value)
		 {
			 try{
				 SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = prefs.edit();
				 editor.putInt(key ,value);
				 // commit writes synchronously, so the call blocks until the value is stored; any
				 // error is ignored.
				 editor.commit();
			 }catch(Exception e){
			 }

		 }
	}

}
