/*
 * Static, mutable fields holding a document's path and name, shared app-wide.
 */
package com.norvabex.util;

public class MyCameraApplicationConstants {
    public static String documentPath="";
    public static String documentName="";
}
