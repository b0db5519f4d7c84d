// Stand-in for the MidaRex ad SDK (see MidaRex).
package com.midarex;

import android.app.Activity;

public interface MidaRexListener {
	void onStartWaiting(Activity activity);

	boolean onShowNotPossible(Activity activity, int cause);

	void onShow(Activity activity);

	void onDismiss(Activity activity, int cause);
}
