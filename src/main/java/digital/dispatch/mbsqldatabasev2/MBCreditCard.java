package digital.dispatch.mbsqldatabasev2;

/**
 * A saved card. Only the last four digits of the number are kept; the token stands for the card
 * at the payment server. expiry is text such as "MMYY".
 */
public class MBCreditCard {

    int id;
    String cardNumber, cardBrand, nickname, token, expiry;

    public MBCreditCard() {
    }

    public int getId() { return id; }

    public String getCardNumber() { return cardNumber; }

    /** Keeps the last four characters of a longer number. */
    public void setCardNumber(String number) {
        cardNumber = number != null && number.length() > 4 ? number.substring(number.length() - 4) : number;
    }

    public String getCardBrand() { return cardBrand; }
    public void setCardBrand(String cardBrand) { this.cardBrand = cardBrand; }

    /** "" when the card has no nickname. */
    public String getNickname() { return nickname == null ? "" : nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getExpiry() { return expiry; }
    public void setExpiry(String expiry) { this.expiry = expiry; }

    @Override
    public String toString() {
        return "id=" + id + " number=..." + cardNumber + " brand=" + cardBrand + " nickname=" + nickname
                + " expiry=" + expiry;
    }
}
