/*
 * Integer codes used as request and activity result values; RESULT_OK is -1, the same value as the
 * platform's Activity.RESULT_OK.
 */
package com.ralmefen.app.ui;

public class Action {

    public static final int PICK_CONTACT = 321;
    public static final int RESULT_CANCELED = 2;
    public static final int EDIT = 0;
    public static final int FORCE_EXIT = 3;
    public static final int RESULT_OK = -1;

}
