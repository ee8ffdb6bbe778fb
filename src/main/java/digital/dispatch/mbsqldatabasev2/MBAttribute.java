package digital.dispatch.mbsqldatabasev2;

import digital.dispatch.mobilebooker.Util.Logger;

/**
 * A taxi attribute: either a raw definition from the server or an attribute linked to a booking
 * (then the id is the link's id).
 */
public class MBAttribute {

    int id;
    String longName, shortName;

    public MBAttribute(String longName, String shortName) {
        this.longName = longName;
        this.shortName = shortName;
    }

    public void print() {
        Logger.d("MBAttribute", "id=" + id + " long=" + longName + " short=" + shortName);
    }

    public int getId() { return id; }

    public String getAttrLongName() { return longName; }

    public String getAttrShortName() { return shortName; }
}
