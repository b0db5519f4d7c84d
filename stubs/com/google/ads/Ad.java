// Stand-in for the AdMob SDK (com.google.ads), an ad network that is not rebuilt here.
package com.google.ads;

public interface Ad {
}
