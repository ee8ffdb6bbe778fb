/*
 * Adds nothing beyond the shared status, error code and error text.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

public class PayByAccountResponse extends ResponseWrapper {
    public PayByAccountResponse(Element result) {
        super(result);
    }
}
