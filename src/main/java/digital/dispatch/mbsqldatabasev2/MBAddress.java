/*
 * Holds one row of the address table in package-visible fields, which MBAddressDBHandling fills
 * and reads directly, while the accessors serve callers outside the package. compareAddr decides
 * whether two addresses are the same by their text, and
 * MBRouteDBHandling.isRouteDuplicateInFavorite uses it to find duplicate favourites. toString
 * builds a short display line from the unit, house number and street.
 */
package digital.dispatch.mbsqldatabasev2;

import digital.dispatch.mobilebooker.Util.Logger;

/**
 * A stored address. Every text field may be null, meaning absent. Latitude and longitude are
 * decimal degrees as text; the country is an ISO country code.
 */
public class MBAddress {

    /**
     * id has no setter: MBAddressDBHandling.getAddressById fills it when reading a row, and
     * addAddress returns the new id rather than storing it here.
     */
    int id;
    String unit, houseNumber, streetName, district, landmark, postal, country, latitude, longitude;

    public MBAddress() {
    }

    /** True when both hold the same street address (unit, house number, street, district; case ignored). */
    public boolean compareAddr(MBAddress other) {
        // Landmark, postal code, country and coordinates are ignored, so two rows with the same
        // street text but different coordinates count as the same address.
        return other != null && same(unit, other.unit) && same(houseNumber, other.houseNumber)
                && same(streetName, other.streetName) && same(district, other.district);
    }

    private static boolean same(String a, String b) {
        // Null and blank both become "", and surrounding spaces are trimmed before a case-blind
        // match: null against "  " is true, and " Elm St" against "elm st" is true.
        return (a == null ? "" : a.trim()).equalsIgnoreCase(b == null ? "" : b.trim());
    }

    /** For example "4-12 Elm St", or just the street name. */
    @Override
    public String toString() {
        String number = houseNumber == null ? "" : houseNumber;
        // A unit is joined with a dash even when there is no house number, so unit "4" with street
        // "Elm St" gives "4- Elm St".
        if (unit != null) {
            number = unit + "-" + number;
        }
        String street = streetName == null ? "" : streetName;
        // trim removes the joining space when one side is empty: only "Elm St" gives "Elm St", and
        // an address with every field null gives "".
        return (number + " " + street).trim();
    }

    public void print() {
        Logger.d("MBAddress", "id=" + id + " unit=" + unit + " houseNumber=" + houseNumber
                + " streetName=" + streetName + " district=" + district + " landmark=" + landmark
                + " postal=" + postal + " country=" + country + " lat=" + latitude + " lon=" + longitude);
    }

    public int getId() { return id; }

    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }

    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }

    public String getStreetName() { return streetName; }
    public void setStreetName(String streetName) { this.streetName = streetName; }

    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }

    public String getLandmark() { return landmark; }
    public void setLandmark(String landmark) { this.landmark = landmark; }

    public String getPostal() { return postal; }
    public void setPostal(String postal) { this.postal = postal; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
