package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/** The token dispatch keeps for a stored card, and the card's last four digits. */
public class CreditCardResponse extends ResponseWrapper {
    private final String token, cardNum;

    public CreditCardResponse(Element result) {
        super(result);
        token = text(result, "token");
        cardNum = text(result, "cardNum");
    }

    public String getToken() {
        return token;
    }

    public String getCardNum() {
        return cardNum;
    }
}
