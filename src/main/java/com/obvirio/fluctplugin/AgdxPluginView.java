/*
 * Shows a downloaded banner image that opens a link when touched. visible() builds a base URI for
 * the given apid and starts LoadTask. On a background thread, LoadTask fetches a numbered ZIP
 * archive, checks that it holds both banner.png and linkUrl.txt, and pulls those two entries out
 * with a small hand-written ZIP reader. The archive number rotates through SharedPreferences: each
 * successful load stores the next number, and a missing number falls back to 01. bitmap_ and link_
 * are written by the background step and read on the UI thread by onPostExecute and onTouchEvent.
 * The view stays INVISIBLE until a bitmap arrives while visible_ is still true.
 */
package com.obvirio.fluctplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//-----------------------------------------------------------------------------
public class AgdxPluginView extends ImageView {
	//-------------------------------------------------------------------------
	public static final String AGDX_URI = "http://appget.com/dxsp/spif/primg/";
	/**
	 * These are the two entry names that getZip requires and LoadTask extracts; they are compared
	 * exactly, so case and any folder prefix must match.
	 */
	public static final String AGDX_FILENAME_IMAGE = "banner.png";
	public static final String AGDX_FILENAME_LINK = "linkUrl.txt";
	
	/**
	 * Names the SharedPreferences file that holds, under each apid key, the number of the next
	 * archive to fetch.
	 */
	private static final String PREFERENCES_NAME = "appget";
	
	private Activity activity_;
	
	/**
	 * Set by visible() and cleared by invisible(); onPostExecute checks it, so a load that
	 * finishes after invisible() leaves the view hidden.
	 */
	private boolean visible_ = false;
	private int gravity_ = 0;
	private Bitmap bitmap_;
	private String link_;
	
	private String apid_;
	private String uri_;
	
	//-------------------------------------------------------------------------
	public AgdxPluginView(Activity activity) {
		super(activity);
		
		// Kept for startActivity on touch and as the context LoadTask uses for SharedPreferences.
		activity_ = activity;
		gravity_ = Gravity.TOP | Gravity.LEFT;

		apid_ = null;
		uri_ = null;
		
		visible_ = false;
		// The view stays hidden until LoadTask delivers a bitmap; visible() alone never makes it
		// visible.
		setVisibility(ImageView.INVISIBLE);
	}
	
	//-------------------------------------------------------------------------
	private void load() {
		// Cleared first, so onTouchEvent opens no link and onPostExecute shows nothing until the
		// new archive has been read.
		bitmap_ = null;
		link_ = null;
		LoadTask loadTask = new LoadTask();
		loadTask.execute(uri_);
	}
	
	//-------------------------------------------------------------------------
	public void visible(String apid, int gravity) {
		// 表示設定のみ
		visible_ = true;
		// 表示情報（レイアウトも含め）を更新
		apid_ = apid;
		// Example: apid "abc" gives base URI AGDX_URI + "abc/", to which LoadTask appends a
		// two-digit number such as "03".
		uri_ = AGDX_URI + apid + "/";
		gravity_ = gravity;
		load();
	}
	
	//-------------------------------------------------------------------------
	public void invisible() {
		// 非表示設定
		visible_ = false;
		setVisibility(ImageView.INVISIBLE);
	}
	
	//-------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Masking strips the pointer-index bits from the action code.
		int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
		
		// Only touch-down acts; when this returns false because there is no link, Android sends
		// this view no further events of that gesture.
		if (actionMasked == MotionEvent.ACTION_DOWN) {
			// ロードしたリンクを開く
			if ((link_ != null) && (link_.length() > 0)) {
				Uri uri = Uri.parse(link_);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Opens the link as an ACTION_VIEW intent; startActivity throws
				// ActivityNotFoundException if no activity handles the URI.
				activity_.startActivity(intent);
				handled = true;
			}
		}
		
		return handled;
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas) {
		try {
			// A NullPointerException raised while drawing is caught, so that frame is skipped
			// instead of crashing the app.
			super.draw(canvas);
		}
		catch (NullPointerException e) {}
	}
	
	//-------------------------------------------------------------------------
	private class LoadTask extends AsyncTask<String, Void, Void> {
		public LoadTask() {
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// ZIPファイルをロード
			int prno = getPreferencesInt(activity_, PREFERENCES_NAME, apid_, 1);
			// Pads the number to two digits: prno 3 gives suffix "03", and prno 12 gives "12".
			byte[] zipData = getZip(params[0] + ((prno < 10) ? "0" + String.valueOf(prno) : String.valueOf(prno)));
			if (zipData == null) {
				prno = 1;			// 無かったら１件目のデータを取りに行く
				zipData = getZip(params[0] + "01");
			}
			if (zipData != null) {
				// Stores the following number, so a run of loads requests 01, 02, 03 and so on
				// until one fails, then restarts at 01; a fallback to 01 stores 2.
				setPreferencesInt(activity_, PREFERENCES_NAME, apid_, prno + 1);
				
				// ZIPからファイルを取り出す
				byte[] bitmapData = getFileFromZip(zipData, AGDX_FILENAME_IMAGE);
				if (bitmapData != null) {
					// decodeByteArray returns null for bytes it cannot decode, which leaves
					// bitmap_ null and the view hidden.
					bitmap_ = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
				}
				byte[] linkData = getFileFromZip(zipData, AGDX_FILENAME_LINK);
				if (linkData != null) {
					try {
						link_ = new String(linkData, "UTF-8");
					}
					catch (Exception e) {
						Log.d("AgdxPluginView", e.toString());
					}
				}
			}
			else {
				bitmap_ = null;
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, so view calls are made here; the view is
			// shown only if a bitmap was decoded and invisible() was not called in the meantime.
			if ((bitmap_ != null) && visible_) {
				setImageBitmap(bitmap_);
				setVisibility(ImageView.VISIBLE);
				requestLayout();
				// Sizes the view at 1.5 times the bitmap's pixel size, so a 320x50 bitmap gives
				// 480x75; LinearLayout.LayoutParams expects the parent to be a LinearLayout.
				float scale = 1.5f;
				float width = bitmap_.getWidth() * scale;
				float height = bitmap_.getHeight() * scale;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, (int)height);
				setLayoutParams(layoutParams);
			}
		}
		
		/**
		 * Reads the whole response into memory and returns it only when the central directory
		 * lists more than one entry, including both required names. Any exception yields null,
		 * including the IOException that getInputStream throws for an HTTP error status.
		 */
		private byte[] getZip(String uri) {
			byte[] zipData = null;
			
			int contentLength = 0;
			
			HttpURLConnection httpUrlConnection = null;
			InputStream httpInputStream = null;
			try {
				URL url = new URL(uri);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.connect();
				
				httpInputStream = httpUrlConnection.getInputStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bufferSize = 0;
				// read returns -1 at end of stream, which ends the loop.
				while((bufferSize = httpInputStream.read(buffer)) >= 0) {
					byteArrayOutputStream.write(buffer, 0, bufferSize);
				}
				zipData = byteArrayOutputStream.toByteArray();
				
				// チェック
				boolean imageExists = false;
				boolean linkExists = false;
				String path[] = getFileListFromZip(zipData);
				contentLength = path.length;
				for (int id = 0; id < path.length; id++) {
					if (AGDX_FILENAME_IMAGE.equals(path[id])) {
						imageExists = true;
					}
					else if (AGDX_FILENAME_LINK.equals(path[id])) {
						linkExists = true;
					}
				}
				if ((contentLength <= 1) || (!imageExists) || (!linkExists)) {
					zipData = null;
				}
			}
			catch (Exception e) {
				zipData = null;
			}
			finally {
				try {
					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
					}
					if (httpInputStream != null) {
						httpInputStream.close();
					}
				}
				catch (Exception e) {
				}
			}
			
			return zipData;
		}
		
		// ZIPのセントラルディレクトリからファイル名の一覧を取得
		public String[] getFileListFromZip(byte[] src) {
			int offZipItem = 0;
			
			// Expects the end-of-central-directory record to be the archive's last 22 bytes, with
			// no trailing comment: length-6 holds the 4-byte central directory offset, and
			// length-12 holds the 2-byte total entry count.
			int offZipEndOfCentralDirectory = src.length - 6;
			offZipItem = getLittleIntValue(src, offZipEndOfCentralDirectory);
			offZipEndOfCentralDirectory = src.length - 12;
			int itemLength = getLittleShortValue(src, offZipEndOfCentralDirectory);
			String[] path = new String[itemLength];
			for (int id = 0; id < path.length; id++) {
				// Each central directory header keeps the name length at byte 28, the extra length
				// at byte 30 and the comment length at byte 32; the name starts at byte 46, which
				// the 28 and 18 steps reach.
				offZipItem += 28;
				int fileNameLength = getLittleShortValue(src, offZipItem);
				// 拡張フィールドとコメントの長さ
				int extraLength = getLittleShortValue(src, offZipItem + 2) + getLittleShortValue(src, offZipItem + 4);
				// ファイル名のチェックしかしないので18バイトは読み飛ばし
				offZipItem += 18;
				// Decodes the name with the platform default charset.
				path[id] = new String(src, offZipItem, fileNameLength);
				// Skips the name, extra field and comment to land on the next header.
				offZipItem += fileNameLength + extraLength;
			}
			
			return path;
		}
		
		// ZIPのローカルヘッダを順に辿り、指定したファイルのデータをそのまま取り出す
		public byte[] getFileFromZip(byte[] src, String path) {
			byte[] data = null;
			int offZipItem = 0;
			byte[] zipBody = null;
			// Takes the entry count from the end record, then walks the local headers in file
			// order starting from offset 0.
			int itemLength = getLittleShortValue(src, src.length - 12);
			for (int id = 0; id < itemLength; id++) {
				// ファイル名のチェックしかしないので18バイトは読み飛ばし
				offZipItem += 18;
				// In a local header, byte 18 is the compressed size, byte 26 the name length, byte
				// 28 the extra length, and byte 30 the start of the name.
				int zipLength = getLittleIntValue(src, offZipItem);
				// ファイルサイズと圧縮後のサイズのチェックしかしないので8バイトは読み飛ばし
				offZipItem += 8;
				int fileNameLength = getLittleShortValue(src, offZipItem);
				int extraLength = getLittleShortValue(src, offZipItem + 2);
				// ファイル名のチェックしかしないので4バイトは読み飛ばし
				offZipItem += 4;
				String fileName = new String(src, offZipItem, fileNameLength);
				offZipItem += fileNameLength + extraLength;
				if (fileName.equals(path)) {
					zipBody = new byte[zipLength];
					// Copies the stored bytes unchanged, without inflating them, so the entries
					// are usable only if the archive stores them uncompressed.
					System.arraycopy(src, offZipItem, zipBody, 0, zipLength);
					data = zipBody;
					break;
				}
				// Skips the entry's data using the compressed size from its local header.
				offZipItem += zipLength;
			}
			
			return data;
		}
		
		public int getIntValue(byte[] src, int offset) {
			// Big-endian: the first byte is the most significant.
			int value = (((src[offset++])&0x000000FF)<<24) | (((src[offset++])&0x000000FF)<<16) | (((src[offset++])&0x000000FF)<<8) | ((src[offset++])&0x000000FF);
			return value;
		}
		
		public int getLittleIntValue(byte[] src, int offset) {
			// Little-endian: the byte at offset is the least significant, so bytes 0x10 0x02 0x00
			// 0x00 give 0x210 = 528.
			int value = (((src[offset+3])&0x000000FF)<<24) | (((src[offset+2])&0x000000FF)<<16) | (((src[offset+1])&0x000000FF)<<8) | ((src[offset])&0x000000FF);
			return value;
		}
		
		public short getShortValue(byte[] src, int offset) {
			short value = (short)(((((src[offset++])&0x000000FF)*0x100) + ((src[offset++])&0x000000FF)) & 0xFFFF);
			return value;
		}
		
		public short getLittleShortValue(byte[] src, int offset) {
			// Returns a signed short, so values above 32767 come back negative.
			short value = (short)(((((src[offset+1])&0x000000FF)*0x100) + ((src[offset])&0x000000FF)) & 0xFFFF);
			return value;
		}
		
		public int getPreferencesInt(Context context, String name, String keyName, int defaultValue) {
			// Starts at 1 rather than defaultValue, so 1 is returned if reading the preferences
			// throws.
			int value = 1;
			try {
				Context ctx = context.getApplicationContext();
				SharedPreferences preferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
				value = preferences.getInt(keyName, defaultValue);
			}
			catch (Exception e) {
				Log.d("AgdxPluginView", e.toString());
			}
			return value;
		}
		
		public void setPreferencesInt(Context context, String name, String keyName, int value) {
			try {
				Context ctx = context.getApplicationContext();
				SharedPreferences preferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(keyName, value);
				// commit writes synchronously, on the background thread that calls this from
				// doInBackground.
				editor.commit();
			}
			catch (Exception e) {
				Log.d("AgdxPluginView", e.toString());
			}
		}
	}
}
