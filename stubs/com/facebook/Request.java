// Stand-in for the Facebook SDK 3 (see Session): answers "me" and "my friends" for the signed-in
// user, on the main thread as the SDK does, or with an error when the session is not open.
package com.facebook;

import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback meCallback;
	private final GraphUserListCallback friendsCallback;

	private Request(Session session, GraphUserCallback me, GraphUserListCallback friends) {
		this.session = session;
		this.meCallback = me;
		this.friendsCallback = friends;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean open = session != null && session.isOpened();
				Response response = new Response(open ? null : new FacebookRequestError("session is not open"));
				if (meCallback != null) {
					meCallback.onCompleted(open ? Session.getUser() : null, response);
				} else {
					friendsCallback.onCompleted(open ? Session.getFriends() : null, response);
				}
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
