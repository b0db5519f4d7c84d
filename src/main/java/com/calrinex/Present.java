package com.calrinex;

import java.util.Date;

/**
 * 受け取ったプレゼントを保持するクラスです。
 */
public class Present {
	private String id;
	private String category;
	private String content;
	private Date sentAt;
	private Friend sentFrom;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public Friend getSentFrom() {
		return sentFrom;
	}

	public void setSentFrom(Friend sentFrom) {
		this.sentFrom = sentFrom;
	}
}
