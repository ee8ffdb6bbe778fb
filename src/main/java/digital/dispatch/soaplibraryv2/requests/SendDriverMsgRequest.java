/*
 * Builds a SendDriverMsg call from six text fields and routes the SendDriverMsgResponse on its
 * status. Status 0 reaches onResponseReady, and anything else, a SOAP fault included, reaches
 * onErrorResponse with only the error text.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.SendDriverMsgResponse;

/** Sends a text to the driver of a trip (destination = trip id). */
public class SendDriverMsgRequest extends Request {

    public interface ISendDriverMsgResponseListener {
        void onResponseReady(SendDriverMsgResponse response);

        void onErrorResponse(String errorString);
    }

    private final ISendDriverMsgResponseListener listener;

    public SendDriverMsgRequest(ISendDriverMsgResponseListener listener,
            IRequestTimerListener timerListener) {
        super("SendDriverMsg", timerListener);
        this.listener = listener;
    }

    /**
     * Each field becomes one element in the order first set; a null value becomes an empty
     * element.
     */
    public void setSysID(String value) {
        put("sysID", value);
    }

    public void setDestination(String value) {
        put("destination", value);
    }

    public void setDestinationTypeID(String value) {
        put("destinationTypeID", value);
    }

    public void setMessage(String value) {
        put("message", value);
    }

    public void setDeliveryTime(String value) {
        put("deliveryTime", value);
    }

    public void setPriority(String value) {
        put("priority", value);
    }

    @Override
    protected void deliver(Element result) {
        SendDriverMsgResponse r = new SendDriverMsgResponse(result);
        // A refusal gives the caller only errorString; errCode is not passed on.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
