/*
 * Adds nothing beyond the shared status, error code and error text.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

public class SendDriverMsgResponse extends ResponseWrapper {
    public SendDriverMsgResponse(Element result) {
        super(result);
    }
}
