/*
 * Three static methods with identical bodies: each returns its argument, so a call's result always
 * equals the string passed in.
 */
package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings: each call stands for one string and returns its argument unchanged.
 */
public class Application {
    public static String lFlcFhif(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }
}
