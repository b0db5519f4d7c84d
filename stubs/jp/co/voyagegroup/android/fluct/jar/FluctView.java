// Stand-in for the fluct ad SDK's FluctView, an ad network that is not rebuilt here: a banner
// view of the given media id, blank, 320x50 dp, that its host sizes, shows and animates.
package jp.co.voyagegroup.android.fluct.jar;

import android.content.Context;
import android.widget.LinearLayout;

public class FluctView extends LinearLayout {
	private final String mediaId;

	public FluctView(Context context, String mediaId) {
		super(context);
		this.mediaId = mediaId;
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (50 * density));
		setContentDescription("fluct " + mediaId);
	}

	public String getMediaId() {
		return mediaId;
	}
}
