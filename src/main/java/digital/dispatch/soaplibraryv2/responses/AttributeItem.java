package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/** A taxi attribute: company it belongs to ("" or "0" = every company), short and long name. */
public class AttributeItem {
    public String companyId, attrSN, attrLN;

    public AttributeItem(Element e) {
        companyId = ResponseWrapper.text(e, "companyId");
        attrSN = ResponseWrapper.text(e, "attrSN");
        attrLN = ResponseWrapper.text(e, "attrLN");
    }
}
