package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of every answer: status (0 = done, 1 = refused with errCode, 3 = area not
 * serviceable, -1 = SOAP fault), errCode and errorString. Subclasses read their own fields from
 * the same result element.
 */
public class ResponseWrapper {
    private final int status;
    private final int errCode;
    private final String errorString;

    public ResponseWrapper(Element result) {
        if ("Fault".equals(result.getLocalName())) {
            status = -1;
            errCode = -1;
            errorString = text(result, "faultstring");
        } else {
            status = toInt(text(result, "status"), 0);
            errCode = toInt(text(result, "errCode"), 0);
            errorString = text(result, "errorString");
        }
    }

    public int getStatus() {
        return status;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /** Text of the first descendant named tag (any namespace), "" when there is none. */
    protected static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagNameNS("*", tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    /** The elements named tag below e, in document order. */
    protected static List<Element> items(Element e, String tag) {
        NodeList l = e.getElementsByTagNameNS("*", tag);
        List<Element> out = new ArrayList<Element>();
        for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
        return out;
    }

    protected static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
