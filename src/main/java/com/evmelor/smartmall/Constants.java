/*
 * Holds three public string constants that other classes can share by name.
 */
package com.evmelor.smartmall;

public class Constants {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String CHECK_FOR_PUSH_OR_NOT = "check_for_push";
    public static final String SHARED_PREF = "ah_firebase";


}
