/*
 * Carries only the status, error code and error text every answer shares.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

public class AddressServiceableResponse extends ResponseWrapper {
    public AddressServiceableResponse(Element result) {
        super(result);
    }
}
