/*
 * Builds the CancelJob call from its sysID, taxiRideID and reqType fields and routes the result by
 * status. Status 0 reaches onResponseReady as a CancelJobResponse, and anything else reaches
 * onErrorResponse as only its error string.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.CancelJobResponse;

/** Cancels a trip. */
public class CancelJobRequest extends Request {

    public interface ICancelResponseListener {
        void onResponseReady(CancelJobResponse response);

        void onErrorResponse(String errorString);
    }

    private final ICancelResponseListener listener;

    public CancelJobRequest(ICancelResponseListener listener, IRequestTimerListener timerListener) {
        super("CancelJob", timerListener);
        this.listener = listener;
    }

    public void setSysID(String value) {
        put("sysID", value);
    }

    public void setTaxiRideID(String value) {
        put("taxiRideID", value);
    }

    public void setReqType(String value) {
        put("reqType", value);
    }

    @Override
    protected void deliver(Element result) {
        CancelJobResponse r = new CancelJobResponse(result);
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
