package org.velritor.lime;

/**
 * Integer codes shared between the billing bridge and callers. Values are fixed and compared
 * directly, so they must not be renumbered; no constant is defined for 2.
 */
public class BillingResponseCode {
    /**
     * Response code returned when billing was successful
     */
    public static final int RESULT_OK = 0;
    /**
     * Response code returned when the user pressed back during the purchase process
     */
    public static final int RESULT_USER_CANCELED = 1;
    /**
     * Response code returned when the billing services are unavailable
     */
    public static final int BILLING_UNAVAILABLE = 3;
    /**
     * Response code returned when the requested item is unavailable for purchase
     */
    public static final int ITEM_UNAVAILABLE = 4;
    /**
     * Response code returned when purchase parameters were incorrectly constructed
     */
    public static final int DEVELOPER_ERROR = 5;
    /**
     * Response code returned when an unknown error occurred
     */
    public static final int API_ERROR = 6;
    /**
     * Response code returned when purchase failed because the item was already owned
     */
    public static final int ITEM_ALREADY_OWNED = 7;
    /**
     * Response code returned when the item is not owned
     */
    public static final int ITEM_NOT_OWNED = 8;
}
