package com.obvirio.fluctplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

//-----------------------------------------------------------------------------
public class FluctWebViewPluginView extends WebView {
	//-------------------------------------------------------------------------
	private final String httpScheme_ = "http://";
	private final String httpsScheme_ = "https://";
	private final String fileScheme_ = "file:///android_asset/";
	
	private int gravity_;
	
	//-------------------------------------------------------------------------
	public FluctWebViewPluginView(Context context, String url, WebViewClient webViewClient) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		requestFocus(View.FOCUS_DOWN);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// WebViewClientを設定する場合
		if (webViewClient != null) {
			setWebViewClient(webViewClient);
		}
		// Htmlをロードする
		if (url.startsWith(httpScheme_) || url.startsWith(httpsScheme_)) {
			// リモートファイルを表示
			loadUrl(url);
		}
		else if (url.startsWith(fileScheme_)) {
			// ローカルファイルを表示
			LoadTask loadTask = new LoadTask();
			// execute returns at once; the page appears when onPostExecute runs on the UI thread.
			loadTask.execute(url);
		}
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		}
		catch (NullPointerException e) {}
	}
	
	//=========================================================================
	private class LoadTask extends AsyncTask<String, Void, String> {
		public LoadTask() {
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String fileName = params[0].substring(fileScheme_.length());
			Resources resources = getContext().getResources();
			AssetManager assetManager = resources.getAssets();
			InputStream is = null;
			String data = null;
			try {
				is = assetManager.open(fileName);
				// Sizes the buffer from available() and reads once, treating that as the whole
				// asset; the bytes become a String in the platform default charset.
				int bufferS = is.available();
				byte[] buffer = new byte[bufferS];
				is.read(buffer);
				is.close();
				data = new String(buffer);
			}
			catch (Exception e) {
				// On failure, the exception is logged and null is returned to onPostExecute.
				Log.e("WebViewPluginView", e.getMessage(), e);
			}
			return data;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Using the asset prefix as the base URL lets relative links and images in the page
			// resolve against the assets folder.
			loadDataWithBaseURL( fileScheme_, result, "text/html", "utf-8", null);
		}
		
		@Override
		protected void onCancelled() {
		}
	}
}
