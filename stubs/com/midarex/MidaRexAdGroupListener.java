// Stand-in for the MidaRex ad SDK (see MidaRex).
package com.midarex;

public interface MidaRexAdGroupListener {
	void onReceiveAds(MidaRexAdGroup group);

	void onFailedToReceiveAds(int cause);
}
