/*
 * Adds nothing beyond the shared status, error code and error text.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

public class CancelJobResponse extends ResponseWrapper {
    public CancelJobResponse(Element result) {
        super(result);
    }
}
