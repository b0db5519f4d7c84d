/*
 * Wraps the Facebook SDK session for login, the user's own id and the friend list. The constructor
 * sets up an active session and reopens it if a token was cached. login stores the callback and
 * opens the session. statusCallback runs on the UI thread, and on OPENED it requests the "me"
 * user. That request caches the id in LocalDB and reports success. Friend names and picture URLs
 * are kept in per-instance maps keyed by Uci, which the getters read.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.calrinex.security.Hash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FacebookAccessor {
	/**
	 * Replaced as a whole on each friend fetch; pictures only gains entries and is never cleared.
	 */
	private Map<Uci, String> freinds = new HashMap<Uci, String>();
	private Map<Uci, String> pictures = new HashMap<Uci, String>();
	private Activity activity;
	private String facebookId;
	private OnFacebookLoginCallback loginCallback;
	
	public FacebookAccessor(Activity a) {
		this.activity = a;
		init();
	}
	
	private void init(){
        Session session = Session.getActiveSession();
        if (session == null) {
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity)
                    .setCallback(statusCallback));
            }
        }
	}
	
	
	/**
	 * Asynchronous. On success the result maps each friend's Facebook Uci to a name and also goes
	 * to callback. Any SDK error reports ServerFailed instead.
	 */
	public void ayncFetchFreinds(final OnUpdateUciCallback callback) {
		Session session = Session.getActiveSession();
		Request req = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				Log.d("Calrinex", "FA.ayncFetchFreinds: complete");
				FacebookRequestError error = response.getError();
				if (error == null){
					Map<Uci, String> map = new HashMap<Uci, String>();
					
					for (GraphUser u: users){
						Uci uci = Uci.facebook(u.getId());
						String name = u.getName();
						map.put(uci, name);
						
						String photo = "https://graph.facebook.com/" + u.getId() + "/picture";
						pictures.put(uci, photo);
					}
					freinds = map;
					callback.onSuccess(map);
				}
				else{
					Log.d("Calrinex", error.getErrorMessage());
					callback.onError(CalrinexError.ServerFailed, "facebook error");
				}
			}
		});
		
		req.executeAsync();
	}
	
	public void asyncFetchFacebookId(){
		Session session = Session.getActiveSession();
		sendRequests(session, loginCallback);
	}
	
	/**
	 * callback must be non-null, so asyncFetchFacebookId works only after login has set
	 * loginCallback. The result sets the facebookId field that getDefaultPassword requires.
	 */
	private void sendRequests(Session session, final OnFacebookLoginCallback callback) {
		if (callback == null) throw new NullPointerException();
		Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					facebookId = user.getId();
					LocalDB db = Calrinex.getLocalDB();
					db.setCachedFacebookId(facebookId);
					pictures.put(Uci.facebook(facebookId), "https://graph.facebook.com/" + user.getUsername() + "/picture");
					callback.onSuccess(user.getId(), user.getName());
				}
				else{
					callback.onError(CalrinexError.ServerFailed, "facebook error");
				}
			}
		});
		
		req.executeAsync();
	}
	
	public void save() {
		Session session = Session.getActiveSession();
		Session.saveSession(session, null);
	}
	
	/**
	 * A session that is neither opened nor closed is opened in place. Otherwise a new active
	 * session is opened, with the login UI allowed.
	 */
	public void login(OnFacebookLoginCallback callback){
		this.loginCallback = callback;
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
        } else {
            Session.openActiveSession(activity, true, statusCallback);
        }
	}
	
	public void logout(){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			session.closeAndClearTokenInformation();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public String getFriendName(Uci u) {
		String name = freinds.get(u);
		return name;
	}
	
	/**
	 * Ignores every state change while no login callback is set. Only OPENED and
	 * CLOSED_LOGIN_FAILED lead to action.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, final SessionState state, Exception exception) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("Calrinex", state.toString());
					if (state.equals(SessionState.OPENED) && loginCallback != null) {
						//オープンに成功した
						asyncFetchFacebookId();
					} else if (state.equals(SessionState.CLOSED_LOGIN_FAILED) && loginCallback != null) {
						loginCallback.onError(CalrinexError.AuthFailed, state.toString());
					}
				}
			});
		}
	};

	
	public boolean isFacebookSessionActive(){
		if (this.getSelfId() == null) return false;
		
		Session session = Session.getActiveSession();
		return session.isOpened();
	}
	
	/**
	 * Falls back to the id cached in LocalDB and keeps it in the field.
	 */
	public String getSelfId(){
		if (this.facebookId == null){
			LocalDB db = Calrinex.getLocalDB();
			this.facebookId = db.getCachedFacebookId();
		}
		return this.facebookId;
	}
	
	public String getPictureUrl(Uci u){
		return pictures.get(u);
	}
	
	/**
	 * Reads only the field, so it throws until a "me" request or getSelfId has filled it.
	 */
	public String getDefaultPassword(){
	    if (facebookId == null){
	        throw new NullPointerException();
	    }
	    return Hash.encode(facebookId);
	}
}
