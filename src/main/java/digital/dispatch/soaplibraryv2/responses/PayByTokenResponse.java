package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/**
 * A card payment's result. When refused, responseCode tells why (12 duplicate, 19 no such card,
 * 29 invalid card...) and errorCode is "" or the payment front end's code.
 */
public class PayByTokenResponse extends ResponseWrapper {
    private final int responseCode;
    private final String errorCode, authorizationCode, email;
    private final boolean emailSent;

    public PayByTokenResponse(Element result) {
        super(result);
        responseCode = toInt(text(result, "responseCode"), 0);
        errorCode = text(result, "errorCode");
        authorizationCode = text(result, "authorizationCode");
        email = text(result, "email");
        emailSent = "true".equalsIgnoreCase(text(result, "emailSent"));
    }

    public int GetResponseCode() {
        return responseCode;
    }

    public String GetErrorCode() {
        return errorCode;
    }

    public String GetAuthorizationCode() {
        return authorizationCode;
    }

    public String GetEmail() {
        return email;
    }

    public boolean GetEmailSent() {
        return emailSent;
    }
}
