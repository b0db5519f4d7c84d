// Stand-in for the MidaRex ad SDK (see MidaRex): the ads that one request received.
package com.midarex;

import java.util.ArrayList;

public class MidaRexAdGroup extends ArrayList<MidaRexAd> {
	private static final long serialVersionUID = 1L;
}
