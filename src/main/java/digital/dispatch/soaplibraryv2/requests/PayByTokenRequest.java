/*
 * Builds a PayByToken call from up to ten text fields and wraps the answer in a
 * PayByTokenResponse. Status 0 goes to onResponseReady. Every other status, a SOAP fault included,
 * goes to onErrorResponse with the full response, so responseCode and errorCode can explain the
 * refusal.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.PayByTokenResponse;

/** Charges a trip to a stored card, named by the token dispatch issued for it. */
public class PayByTokenRequest extends Request {

    public interface IPayByTokenResponseListener {
        void onResponseReady(PayByTokenResponse response);

        void onErrorResponse(PayByTokenResponse response);
    }

    private final IPayByTokenResponseListener listener;

    public PayByTokenRequest(IPayByTokenResponseListener listener,
            IRequestTimerListener timerListener) {
        super("PayByToken", timerListener);
        this.listener = listener;
    }

    /**
     * Each setter stores its value under the exact element name shown. A null value is sent as an
     * empty element, and setting a field twice keeps its first position but sends the last value.
     */
    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    public void setDeviceID(String value) {
        put("deviceID", value);
    }

    public void setSeqenceNum(String value) {
        put("seqenceNum", value);
    }

    public void setReqType(String value) {
        put("reqType", value);
    }

    public void setToken(String value) {
        put("token", value);
    }

    public void setAmount(String value) {
        put("amount", value);
    }

    public void setJobID(String value) {
        put("jobID", value);
    }

    public void setCardNum(String value) {
        put("cardNum", value);
    }

    public void setCardBrand(String value) {
        put("cardBrand", value);
    }

    public void setTip(String value) {
        put("tip", value);
    }

    @Override
    protected void deliver(Element result) {
        PayByTokenResponse r = new PayByTokenResponse(result);
        // Unlike the text-only listeners, both callbacks here receive the same response type.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
