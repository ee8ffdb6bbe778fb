/*
 * Builds a RegDev call from nine device and user fields and routes the RegDevResponse on its
 * status. Status 0 reaches onResponseReady. Other statuses reach onErrorResponse as the common
 * ResponseWrapper, which still carries status, errCode and errorString.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.RegDevResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

/**
 * Registers the device (GCM token, phone, name...). With smsverify "Y" dispatch also sends an SMS
 * code to the phone; success then means the code was sent.
 */
public class RegDevRequest extends Request {

    public interface IRegDevResponseListener {
        void onResponseReady(RegDevResponse response);

        void onErrorResponse(ResponseWrapper response);
    }

    private final IRegDevResponseListener listener;

    public RegDevRequest(IRegDevResponseListener listener, IRequestTimerListener timerListener) {
        super("RegDev", timerListener);
        this.listener = listener;
    }

    public void setToken(String value) {
        put("token", value);
    }

    public void setPhoneNum(String value) {
        put("phoneNum", value);
    }

    public void setName(String value) {
        put("name", value);
    }

    public void setLocale(String value) {
        put("locale", value);
    }

    public void setVersion(String value) {
        put("version", value);
    }

    public void setProtocol(String value) {
        put("protocol", value);
    }

    public void setHardwareID(String value) {
        put("hardwareID", value);
    }

    public void settype(String value) {
        put("type", value);
    }

    /**
     * This value is sent as given, with no check or conversion here. For SMS verification the
     * caller passes "Y", and a VerifyDevice call with the received code follows.
     */
    public void setSmsverify(String value) {
        put("smsverify", value);
    }

    @Override
    protected void deliver(Element result) {
        RegDevResponse r = new RegDevResponse(result);
        // A SOAP fault also lands in onErrorResponse, with status -1 and the fault string.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
