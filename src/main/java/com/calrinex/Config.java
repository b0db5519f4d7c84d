/*
 * Builds every server endpoint URI by joining baseHost, the API version and a path, in one place.
 * baseHost can be overridden through the calrinex.baseHost system property when the class loads.
 * Also holds how long an access token stays valid.
 */
package com.calrinex;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

final class Config {
    public static final String baseHost = System.getProperty("calrinex.baseHost", "https://api.gamehub.example/");
    private static final String apiVersion = "v1.0";

    public static URI urlAPILogin() {
        return url("/login");
    }

    public static URI urlAPIRegister() {
        return url("/register");
    }
    
    /**
     * Plain string concatenation, so baseHost must end with a slash: with "/login" the result is
     * baseHost + "v1.0/login". A malformed result becomes an unchecked RuntimeException that
     * carries no cause.
     */
    private static URI url(String path) {
        try {
            return new URI(baseHost + apiVersion + path);
        } catch (URISyntaxException e) {
            throw new RuntimeException();
        }
    }

    public static URI verifyPhoneNumber() {
        return url("/verifyPhoneNumber");
    }
    
    public static URI passwordChangeCode() {
        return url("/passwordChangeCode");
    }
    
    public static URI regiserPhoneNumberBySecret() {
    	return url("/registerPhoneNumberBySecret");
    }

    public static URI urlUpdateGraph() {
        return url("/updateGraph");
    }

    public static URI urlFetchFriends() {
        return url("/friends");
    }

    public static URI urlFetchRanking() {
        return url("/rankingPeriod");
    }

    public static URI urlFetchRankingStageAndPeriod() {
        return url("/rankingPeriodAndStage");
    }


    public static URI urlFetchRankingGlobal() {
        return url("/rankingGlobal");
    }

    public static URI urlFetchRankingStage() {
        return url("/rankingStage");
    }

    public static URI urlFetchRankingEvent() {
        return url("/rankingEvent");
    }

    public static URI urlFriendLastScores() {
        return url("/friendLastScores");
    }

    public static URI urlAddCommentToLastScore() {
        return url("/addCommentToLastScore");
    }

    public static URI urlSendScore() {
        return url("/sendScore");
    }

    public static URI urlSendScoreEvent() {
    	return url("/sendScoreEvent");
    }
    
    public static URI urlUpdateDisplayName() {
        return url("/updateDisplayName");
    }
    
    public static URI urlUpdateIcon() {
        return url("/updateIcon");
    }
    
    public static URI urlFetchDisplayName() {
        return url("/displayName");
    }
    
    public static URI urlFetchIcon() {
        return url("/icon");
    }
    
    public static URI urlFetchAppBanner() {
        return url("/appBanner");
    }

    public static URI urlFetchAllIcons() {
        return url("/allIcons");
    }

    public static URI urlFetchRelatedItems() {
        return url("/relatedItems");
    }

    public static URI urlSendPresent() {
        return url("/sendPresent");
    }
    
    public static URI urlPresents() {
        return url("/presents");
    }
    
    public static URI urlReceivePresent() {
		return url("/receivePresent");
    }
    
    public static URI urlRestorePresents() {
    	return url("/restorePresents");
    }

    public static URI urlDeletePresent() {
        return url("/deletePresent");
    }
    
    public static URI urlInviteUser() {
		return url("/registerInvitationCode");
    }
    
    /**
     * Returns an android.net.Uri, not java.net.URI, and skips the API version. to is appended as
     * given.
     */
    public static Uri urlTransit(String to) {
    	return Uri.parse(baseHost + "transit.html?to=" + to);
    }
    
    public static URI urlAddUciForLogin() {
    	return url("/addUciForLogin");
    }
    
    public static URI urlUnbindFacebookAccount() {
    	return url("/unbindFacebookAccount");
    }
    
    public static URI urlUnbindUci() {
    	return url("/unbindUci");
    }

    /**
     * Fourteen days in milliseconds, 1,209,600,000. The 1000l literal makes the whole product
     * long.
     */
    public static long ACCESS_TOKEN_VALID_TIME = 1000l * 60 * 60 * 24 * 14; //ms
}
