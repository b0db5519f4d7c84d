package com.calrinex;

import java.util.Date;

/**
 * 関連アイテム(バナー)を保持するクラスです。
 */
public class RelatedItem {
	private String type;
	private String url;
	private String bannerUrlLandscape;
	private String bannerUrlPortrait;
	private String bannerUrlLandscapeHightResolution;
	private String bannerUrlPortraitHightResolution;
	private int position;
	private int sizeType;
	private Date showUntil;
	private Date showAsNewUntil;

	public static RelatedItem factoryFromType(String type) {
		RelatedItem item = "app".equals(type) ? new RelatedApp() : new RelatedItem();
		item.type = type;
		return item;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBannerUrlLandscape() {
		return bannerUrlLandscape;
	}

	public void setBannerUrlLandscape(String bannerUrlLandscape) {
		this.bannerUrlLandscape = bannerUrlLandscape;
	}

	public String getBannerUrlPortrait() {
		return bannerUrlPortrait;
	}

	public void setBannerUrlPortrait(String bannerUrlPortrait) {
		this.bannerUrlPortrait = bannerUrlPortrait;
	}

	public String getBannerUrlLandscapeHightResolution() {
		return bannerUrlLandscapeHightResolution;
	}

	public void setBannerUrlLandscapeHightResolution(String bannerUrlLandscapeHightResolution) {
		this.bannerUrlLandscapeHightResolution = bannerUrlLandscapeHightResolution;
	}

	public String getBannerUrlPortraitHightResolution() {
		return bannerUrlPortraitHightResolution;
	}

	public void setBannerUrlPortraitHightResolution(String bannerUrlPortraitHightResolution) {
		this.bannerUrlPortraitHightResolution = bannerUrlPortraitHightResolution;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSizeType() {
		return sizeType;
	}

	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	public Date getShowUntil() {
		return showUntil;
	}

	public void setShowUntil(Date showUntil) {
		this.showUntil = showUntil;
	}

	public Date getShowAsNewUntil() {
		return showAsNewUntil;
	}

	public void setShowAsNewUntil(Date showAsNewUntil) {
		this.showAsNewUntil = showAsNewUntil;
	}
}
