// Stand-in for the Exchanger ad SDK (see Exchanger).
package com.cyvenor;

import android.app.Activity;

public interface ExchangerListener {
	void onStartWaiting(Activity activity);

	boolean onShowNotPossible(Activity activity, int cause);

	void onShow(Activity activity);

	void onDismiss(Activity activity, int cause);
}
