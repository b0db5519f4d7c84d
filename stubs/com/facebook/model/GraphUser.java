// Stand-in for the Facebook SDK 3 (see com.facebook.Session): a Facebook user.
package com.facebook.model;

public class GraphUser {
	private final String id;
	private final String name;
	private final String username;

	public GraphUser(String id, String name, String username) {
		this.id = id;
		this.name = name;
		this.username = username;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}
}
