/*
 * Builds a VerifyDevice call from phone number, hardware id and the SMS code, then wraps the
 * answer in a VerifyDeviceResponse. Status 0 reaches onResponseReady.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;
import digital.dispatch.soaplibraryv2.responses.VerifyDeviceResponse;

/** Checks the SMS code sent for a phone; a wrong code is an error answer. */
public class VerifyDeviceRequest extends Request {

    public interface IVerifyDeviceResponseListener {
        void onResponseReady(VerifyDeviceResponse response);

        void onErrorResponse(ResponseWrapper response);
    }

    private final IVerifyDeviceResponseListener listener;

    public VerifyDeviceRequest(IVerifyDeviceResponseListener listener,
            IRequestTimerListener timerListener) {
        super("VerifyDevice", timerListener);
        this.listener = listener;
    }

    public void setPhoneNum(String value) {
        put("phoneNum", value);
    }

    public void setHardwareID(String value) {
        put("hardwareID", value);
    }

    public void setVerifyCode(String value) {
        put("verifyCode", value);
    }

    @Override
    protected void deliver(Element result) {
        VerifyDeviceResponse r = new VerifyDeviceResponse(result);
        // Any other status reaches the error callback as the full response, so errCode remains
        // readable beside the error text.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
