/*
 * Holds the tag that the app's Log calls share.
 */
package com.talrolor.vmheaptool;

public class Strings {
    public final static String TAG = "VMHeapTool";
}
