/*
 * Declares the same C2D_MESSAGE permission string under this plugin package.
 */
package com.socdm.d.adgeneration.plugin;

//TODO:ここは変更しないでください！！       
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obvirio.charisodx.permission.C2D_MESSAGE";
    }
}
