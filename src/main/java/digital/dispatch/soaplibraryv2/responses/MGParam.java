/*
 * Reads booking parameters straight from a kept answer element, searching it again on every getter
 * call. Number getters go through ResponseWrapper.toInt with -1 as the fallback. Flag getters
 * accept a small set of true spellings. Only classes in this package can build one.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/** Parameter values of a GetMBParam answer; a missing number reads -1, a missing flag false. */
public class MGParam {
    private final Element result;

    MGParam(Element result) {
        this.result = result;
    }

    private int number(String tag) {
        // Values are trimmed first: " 250 " gives 250, while "", "2.5" or "abc" give -1.
        return ResponseWrapper.toInt(ResponseWrapper.text(result, tag), -1);
    }

    private boolean flag(String tag) {
        String v = ResponseWrapper.text(result, tag);
        // Only "true" and "Y" in any letter case, and "1", count as set: "yes", "0" and an empty
        // value give false.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equals("1");
    }

    public int getBaseRate() {
        return number("baseRate");
    }

    public int getRatePerDistance() {
        return number("ratePerDistance");
    }

    public int getUseAccPW() {
        return number("useAccPW");
    }

    public int getMandatoryCC() {
        return number("mandatoryCC");
    }

    public int getPaymentTimeOut() {
        return number("paymentTimeOut");
    }

    public int getTip1Btn() {
        return number("tip1Btn");
    }

    public boolean getCCPaymentEnabled() {
        return flag("ccPaymentEnabled");
    }

    public boolean getDropOffMand() {
        return flag("dropOffMand");
    }

    public boolean getMsgToDriver() {
        return flag("msgToDriver");
    }

    public boolean getMultiBookAllowed() {
        return flag("multiBookAllowed");
    }

    public boolean getSameLocBookAllowed() {
        return flag("sameLocBookAllowed");
    }

    public boolean getMultiPayAllowed() {
        return flag("multiPayAllowed");
    }

    public boolean isAsap_only() {
        return flag("asapOnly");
    }

    public boolean isGeofence() {
        return flag("geofence");
    }

    public boolean isPassengerInitPay() {
        return flag("passengerInitPay");
    }
}
