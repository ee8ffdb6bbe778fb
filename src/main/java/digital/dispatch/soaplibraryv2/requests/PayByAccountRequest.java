/*
 * Builds a PayByAccount call from six text fields and wraps the parsed answer in a
 * PayByAccountResponse. Status 0 reaches onResponseReady. Any other status reaches onErrorResponse
 * with the same response object, so the caller can still read errCode.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.PayByAccountResponse;

/** Charges a trip to a company account. */
public class PayByAccountRequest extends Request {

    public interface IPayByAccountResponseListener {
        void onResponseReady(PayByAccountResponse response);

        void onErrorResponse(PayByAccountResponse response);
    }

    private final IPayByAccountResponseListener listener;

    public PayByAccountRequest(IPayByAccountResponseListener listener,
            IRequestTimerListener timerListener) {
        super("PayByAccount", timerListener);
        this.listener = listener;
    }

    /**
     * Fields enter the envelope in the order in which each was first set, so the setter call order
     * decides the element order sent to dispatch.
     */
    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    public void setDeviceID(String value) {
        put("deviceID", value);
    }

    public void setTotalAmount(String value) {
        put("totalAmount", value);
    }

    public void setTRID(String value) {
        put("TRID", value);
    }

    public void setAccountCode(String value) {
        put("accountCode", value);
    }

    public void setTip(String value) {
        put("tip", value);
    }

    @Override
    protected void deliver(Element result) {
        PayByAccountResponse r = new PayByAccountResponse(result);
        // The whole response goes to the error callback, keeping status, errCode and errorString
        // together for the caller.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
