// Stand-in for the fluct ad SDK's FluctView, an ad network that is not rebuilt here: a banner
// view of the given media id that its host sizes, shows and animates; the ad in it is a 320x50 dp
// placeholder of one solid colour (each view made another), placed at the view's gravity.
package jp.co.voyagegroup.android.fluct.jar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class FluctView extends LinearLayout {
	/** placeholder colours, one after the other for the views made */
	private static final int[] colors = { Color.rgb(0x00, 0x83, 0x8f), Color.rgb(0x6a, 0x1b, 0x9a),
			Color.rgb(0xef, 0x6c, 0x00), Color.rgb(0x55, 0x8b, 0x2f) };
	private static int made;
	private final String mediaId;

	public FluctView(Context context, String mediaId) {
		super(context);
		this.mediaId = mediaId;
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (50 * density));
		View ad = new View(context);
		ad.setBackgroundColor(colors[made++ % colors.length]);
		addView(ad, new LinearLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
		setContentDescription("fluct " + mediaId);
	}

	public String getMediaId() {
		return mediaId;
	}
}
