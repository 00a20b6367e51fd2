package ralrarex.android.billing;

/**
 * A store's answer to a request. The order is the store's numbering (0 = OK).
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_DEVELOPER_ERROR
}
