/*
 * Maps MBCreditCard objects to the credit_card table through the DatabaseHandler it is given.
 * Unlike the address and route handlers, an insert writes the new id onto the card object as well
 * as returning it. Every read goes through query(), which orders by ascending id; the count and
 * the log both load the full list. Logging uses MBCreditCard.toString, which prints the stored
 * digits but not the token.
 */
package digital.dispatch.mbsqldatabasev2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import digital.dispatch.mobilebooker.Util.Logger;

/** Reads and writes the credit_card table. */
public class MBCreditCardDBHandling {

    private final DatabaseHandler mDb;

    public MBCreditCardDBHandling(DatabaseHandler db) {
        mDb = db;
    }

    /** Inserts the card, sets its new id on it and returns that id (-1 on failure). */
    public int addCreditCard(MBCreditCard card) {
        // The long row id, or -1 on failure, is cast to int, stored on the card and returned.
        card.id = (int) mDb.getWritableDatabase().insert("credit_card", null, values(card));
        return card.id;
    }

    public void updateCreditCard(MBCreditCard card) {
        // A card whose id is 0 or -1 matches no row, so nothing is updated.
        mDb.getWritableDatabase().update("credit_card", values(card), "id = ?", DatabaseHandler.arg(card.id));
    }

    public void deleteCreditCardById(int id) {
        mDb.getWritableDatabase().delete("credit_card", "id = ?", DatabaseHandler.arg(id));
    }

    /** The card with that id, or null. */
    public MBCreditCard getCreditCardById(int id) {
        // id is the primary key, so the list holds at most one card.
        List<MBCreditCard> list = query("id = ?", DatabaseHandler.arg(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** All cards in the order they were added; never null. */
    public List<MBCreditCard> getAllCreditCards() {
        return query(null, null);
    }

    public int getCreditCardCount() {
        // Every row is loaded only to count it; with no cards this returns 0.
        return getAllCreditCards().size();
    }

    /** Logs every card, without its token. */
    public void printAllCreditCards() {
        for (MBCreditCard card : getAllCreditCards()) {
            // toString shows the number as "..." followed by the stored digits.
            Logger.d("MBCreditCard", card.toString());
        }
    }

    private List<MBCreditCard> query(String where, String[] args) {
        List<MBCreditCard> list = new ArrayList<MBCreditCard>();
        Cursor c = mDb.getWritableDatabase().query("credit_card", null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                MBCreditCard card = new MBCreditCard();
                card.id = DatabaseHandler.num(c, "id");
                // The column is read straight into the field rather than through setCardNumber, so
                // the stored text comes back unchanged.
                card.cardNumber = DatabaseHandler.str(c, "cardNumber");
                card.cardBrand = DatabaseHandler.str(c, "cardBrand");
                card.nickname = DatabaseHandler.str(c, "nickname");
                card.token = DatabaseHandler.str(c, "token");
                card.expiry = DatabaseHandler.str(c, "expiry");
                list.add(card);
            }
        } finally {
            // The finally block closes the cursor even if reading a column throws.
            c.close();
        }
        return list;
    }

    private static ContentValues values(MBCreditCard card) {
        // id is left out, so an insert gets a new AUTOINCREMENT id; the number and token are
        // stored as they are on the object.
        ContentValues v = new ContentValues();
        v.put("cardNumber", card.cardNumber);
        v.put("cardBrand", card.cardBrand);
        v.put("nickname", card.nickname);
        v.put("token", card.token);
        v.put("expiry", card.expiry);
        return v;
    }
}
