/*
 * Wraps a GetMBParam answer: super reads the shared status fields, and MGParam exposes the
 * company's booking parameters. The public constants are fixed preference key strings, a few of
 * them spelled differently from the constant's name, so callers must use the constant rather than
 * retyping its value.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/**
 * The booking parameters of a taxi company. The constants are the preference keys under which
 * MBConfig stores each parameter.
 */
public class GetMBParamResponse extends ResponseWrapper {
    public static final String BASE_RATE = "MB_BASE_RATE";
    public static final String RATE_PER_DIST = "MB_RATE_PER_DIST";
    public static final String CC_PAYMENT = "MB_CC_PAYMENT";
    public static final String DROP_OFF_MANDATORY = "MB_DROP_OFF_MANDATORY";
    public static final String MULTI_BOOK_ALLOWED = "MB_MULTI_BOOK_ALLOWED";
    public static final String SAME_LOG_BOOK_ALLOWED = "MB_SAME_LOC_BOOK_ALLOWED";
    public static final String SND_MSG_DRV = "MB_SND_MSG_DRV";
    public static final String MULTI_PAY_ALLOW = "MB_MULTI_PAY_ALLOW";
    public static final String MANDATORY_CC = "MB_MANDATORY_CC";
    public static final String USE_ACCT_PW = "MB_USE_ACCT_PW";
    public static final String PAYMENT_TMOUT = "MB_PAYMENT_TMOUT";
    public static final String TIP_BUTTON1 = "MB_TIP_BUTTON1";
    public static final String ASAP_ONLY = "MB_ASAP_ONLY";
    public static final String GEOFENCE = "MB_GEOFENCE";
    public static final String PASSENGER_PAYMENT = "MB_PASSENGER_PAYMENT";

    private final MGParam params;

    public GetMBParamResponse(Element result) {
        super(result);
        // MGParam keeps the element and parses each value only when its getter is called, so
        // nothing is converted here.
        params = new MGParam(result);
    }

    public MGParam GetParams() {
        return params;
    }
}
