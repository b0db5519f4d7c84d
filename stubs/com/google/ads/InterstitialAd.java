// Stand-in for the AdMob SDK (com.google.ads), an ad network that is not rebuilt here: a loaded
// interstitial is always filled; showing it presents the screen, which the user then closes.
// The listener hears each step on the main thread, as with AdMob.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				ready = true;
				if (listener != null) {
					listener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) {
			return;
		}
		ready = false;
		if (listener != null) {
			listener.onPresentScreen(this);
			handler.post(new Runnable() {
				public void run() {
					listener.onDismissScreen(InterstitialAd.this);
				}
			});
		}
	}
}
