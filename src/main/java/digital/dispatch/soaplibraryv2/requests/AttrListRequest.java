/*
 * Builds the AttrList call from a single sysID field. A status 0 result reaches onResponseReady as
 * an AttrListResponse, and other statuses reach onErrorResponse as the error string alone.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.AttrListResponse;

/** Fetches the taxi attributes that can be booked. */
public class AttrListRequest extends Request {

    public interface IAttrResponseListener {
        void onResponseReady(AttrListResponse response);

        void onErrorResponse(String errorString);
    }

    private final IAttrResponseListener listener;

    public AttrListRequest(IAttrResponseListener listener, IRequestTimerListener timerListener) {
        super("AttrList", timerListener);
        this.listener = listener;
    }

    public void setSysID(String value) {
        put("sysID", value);
    }

    @Override
    protected void deliver(Element result) {
        AttrListResponse r = new AttrListResponse(result);
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
