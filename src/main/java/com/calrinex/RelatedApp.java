package com.calrinex;

import java.util.List;

/**
 * 関連アイテムのうちアプリを表すクラスです。遷移先はCalrinexの転送ページです。
 */
public class RelatedApp extends RelatedItem {
	private String appId;
	private String packageName;
	private String className;
	private boolean using;
	private List<Friend> friends;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isUsing() {
		return using;
	}

	public void setUsing(boolean using) {
		this.using = using;
	}

	public List<Friend> getFriends() {
		return friends;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	@Override
	public String getUrl() {
		return Config.urlTransit(appId).toString();
	}
}
