/*
 * Builds the CreditCard call that the card screen sends; the setters store named fields through
 * put. reqType decides whether cardNum or token names the card. deliver wraps the result in a
 * CreditCardResponse and passes status 0 to onResponseReady; any other status goes, as the whole
 * response, to onErrorResponse.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.CreditCardResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

/**
 * Adds (reqType "2": full cardNum, expiry MMYY, cardBrand), deletes ("3": token) or edits ("4":
 * token, expiry, cardBrand) a stored card; the answer holds the card's token.
 */
public class CreditCardRequest extends Request {

    public interface ICreditCardResponseListener {
        void onResponseReady(CreditCardResponse response);

        void onErrorResponse(ResponseWrapper response);
    }

    private final ICreditCardResponseListener listener;

    public CreditCardRequest(ICreditCardResponseListener listener,
            IRequestTimerListener timerListener) {
        super("CreditCard", timerListener);
        this.listener = listener;
    }

    public void setReqType(String value) {
        put("reqType", value);
    }

    public void setDeviceID(String value) {
        put("deviceID", value);
    }

    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    public void setCardNum(String value) {
        put("cardNum", value);
    }

    public void setExpiry(String value) {
        put("expiry", value);
    }

    public void setCardBrand(String value) {
        put("cardBrand", value);
    }

    public void setToken(String value) {
        put("token", value);
    }

    @Override
    protected void deliver(Element result) {
        // One response type serves both outcomes, so the error handler receives it as a
        // ResponseWrapper and can read its error string.
        CreditCardResponse r = new CreditCardResponse(result);
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
