/*
 * Wraps every AttributeItem element found at any depth below the answer, in document order. When
 * none are found the array is empty.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

import java.util.List;

/** The taxi attributes (vehicle types) that can be booked. */
public class AttrListResponse extends ResponseWrapper {
    private final AttributeItem[] attrs;

    public AttrListResponse(Element result) {
        super(result);
        // The common status fields are read from the same element first, in super.
        List<Element> l = items(result, "AttributeItem");
        attrs = new AttributeItem[l.size()];
        for (int i = 0; i < attrs.length; i++) attrs[i] = new AttributeItem(l.get(i));
    }

    public AttributeItem[] GetList() {
        return attrs;
    }
}
