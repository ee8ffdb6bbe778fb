/*
 * Builds a GetMBParam call that carries sysID and taxiCompanyID, then wraps the parsed answer in a
 * GetMBParamResponse. Status 0 goes to onResponseReady. Any other status, including the -1 that a
 * SOAP fault produces, goes to onErrorResponse with only the error text.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.GetMBParamResponse;

/** Fetches the taxi company's booking parameters. */
public class GetMBParamRequest extends Request {

    public interface IMGParamResponseListener {
        void onResponseReady(GetMBParamResponse response);

        void onErrorResponse(String errorString);
    }

    private final IMGParamResponseListener listener;

    public GetMBParamRequest(IMGParamResponseListener listener,
            IRequestTimerListener timerListener) {
        // The method name becomes both the envelope's body element and the end of the SOAPAction
        // header.
        super("GetMBParam", timerListener);
        this.listener = listener;
    }

    public void setSysID(String value) {
        put("sysID", value);
    }

    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    @Override
    protected void deliver(Element result) {
        GetMBParamResponse r = new GetMBParamResponse(result);
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
