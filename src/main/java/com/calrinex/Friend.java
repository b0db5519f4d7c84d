/*
 * Holds one friend's profile for display. Its one derived rule is membership: a friend with a
 * calrinexId is a member.
 */
package com.calrinex;

import android.graphics.Bitmap;

import java.util.Date;

/*!
 
 フレンド情報を保持するクラス
 
 */

public class Friend {
	private String calrinexId;
	private String displayName;
	private Bitmap displayPhoto;
	private Date lastIconUpdatedAt = null;
	private String option;
	private String lastStage = "";
	private boolean usingApp = false;
	
	public Bitmap getDisplayPhoto() {
		return displayPhoto;
	}
	
	public void setDisplayPhoto(Bitmap displayPhoto) {
		this.displayPhoto = displayPhoto;
	}
	
	public String getCalrinexId() {
		return calrinexId;
	}
	
	public void setCalrinexId(String calrinexId) {
		this.calrinexId = calrinexId;
	}
	
	public String getDisplayName() {
	    // Null, empty and the literal text "null" all become "", so callers never get null here.
	    if (displayName == null || "null".equals(displayName) || displayName.isEmpty()){
	        return "";
	    }
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Depends only on calrinexId, not on usingApp.
	 */
	public boolean isMember() {
		return calrinexId != null;
	}
	
	public Date getLastIconUpdatedAt(){
		return this.lastIconUpdatedAt;
	}
	
	public void setLastIconUpdatedAt(Date date){
		this.lastIconUpdatedAt = date;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getLastStage() {
		return lastStage;
	}

	public void setLastStage(String lastStage) {
		this.lastStage = lastStage;
	}

	public boolean isUsingApp() {
		return usingApp;
	}

	public void setUsingApp(boolean usingApp) {
		this.usingApp = usingApp;
	}
}
