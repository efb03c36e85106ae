/*
 * Shared string constants: two path values that begin with a slash, and two key names.
 */
package ixmelor.com.common;

public class DataLayer {
    public static final String START_ACTIVITY_PATH = "/start-activity";
    public static final String LOGIN_PATH = "/login";
    public static final String USER_KEY = "user";
    public static final String TOKEN_KEY = "token";
}
