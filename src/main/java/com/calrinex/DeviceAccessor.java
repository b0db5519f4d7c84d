/*
 * Abstracts device identity and contacts: initialize with a Context, then map Ucis to Friend
 * records.
 */
package com.calrinex;

import android.content.Context;

import java.util.List;
import java.util.Set;

public interface DeviceAccessor {
    void initialize(Context context);
    Uci getSelfUci();

    Set<Uci> getUcisFromContacts();
    String getDefaultPassword();

    Friend getFriendFromUci(Uci uci);
    List<Friend> getFriendsFromUcis(Set<Uci> ucis);
}
