// Stand-in for the Facebook SDK 3 (com.facebook), a sign-in service that cannot be had here.
// It signs in only the user that a test's or the example's own call to setUser has set;
// without one, opening a session fails with CLOSED_LOGIN_FAILED.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Session {
	private static Session activeSession;
	private static GraphUser user;
	private static List<GraphUser> friends = new ArrayList<GraphUser>();
	private static boolean tokenSaved;

	private SessionState state;

	public Session(Context context) {
		state = tokenSaved ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	/** The Facebook account that signs in (null or none set: nobody can sign in). */
	public static void setUser(String id, String name) {
		user = id == null ? null : new GraphUser(id, name, "user" + id);
		friends = new ArrayList<GraphUser>();
	}

	/** A Facebook friend of the signed-in account. */
	public static void addFriend(String id, String name) {
		friends.add(new GraphUser(id, name, "user" + id));
	}

	static GraphUser getUser() {
		return user;
	}

	static List<GraphUser> getFriends() {
		return friends;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		state = user != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		tokenSaved = isOpened();
		if (request.callback != null) {
			request.callback.call(this, state, null);
		}
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		tokenSaved = false;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}
}
