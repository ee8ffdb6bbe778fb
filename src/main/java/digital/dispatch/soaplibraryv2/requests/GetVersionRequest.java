/*
 * Sends a GetVersion call with no fields and routes the answer on its status. Status 0 reaches
 * onResponseReady, and anything else reaches onErrorResponse as plain text.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.GetVersionResponse;

/** Asks for dispatch's version; used to check that dispatch answers. */
public class GetVersionRequest extends Request {

    public interface IGetVersionResponseListener {
        void onResponseReady(GetVersionResponse response);

        void onErrorResponse(String errorString);
    }

    private final IGetVersionResponseListener listener;

    public GetVersionRequest(IGetVersionResponseListener listener,
            IRequestTimerListener timerListener) {
        super("GetVersion", timerListener);
        this.listener = listener;
    }

    @Override
    protected void deliver(Element result) {
        GetVersionResponse r = new GetVersionResponse(result);
        // A SOAP fault arrives here as status -1 with the fault string as its error text, so it
        // takes the error path.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
