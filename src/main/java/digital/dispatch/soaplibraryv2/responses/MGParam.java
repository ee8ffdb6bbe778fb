package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/** Parameter values of a GetMBParam answer; a missing number reads -1, a missing flag false. */
public class MGParam {
    private final Element e;

    MGParam(Element result) {
        e = result;
    }

    private int i(String tag) {
        return ResponseWrapper.toInt(ResponseWrapper.text(e, tag), -1);
    }

    private boolean b(String tag) {
        String v = ResponseWrapper.text(e, tag);
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equals("1");
    }

    public int getBaseRate() {
        return i("baseRate");
    }

    public int getRatePerDistance() {
        return i("ratePerDistance");
    }

    public int getUseAccPW() {
        return i("useAccPW");
    }

    public int getMandatoryCC() {
        return i("mandatoryCC");
    }

    public int getPaymentTimeOut() {
        return i("paymentTimeOut");
    }

    public int getTip1Btn() {
        return i("tip1Btn");
    }

    public boolean getCCPaymentEnabled() {
        return b("ccPaymentEnabled");
    }

    public boolean getDropOffMand() {
        return b("dropOffMand");
    }

    public boolean getMsgToDriver() {
        return b("msgToDriver");
    }

    public boolean getMultiBookAllowed() {
        return b("multiBookAllowed");
    }

    public boolean getSameLocBookAllowed() {
        return b("sameLocBookAllowed");
    }

    public boolean getMultiPayAllowed() {
        return b("multiPayAllowed");
    }

    public boolean isAsap_only() {
        return b("asapOnly");
    }

    public boolean isGeofence() {
        return b("geofence");
    }

    public boolean isPassengerInitPay() {
        return b("passengerInitPay");
    }
}
