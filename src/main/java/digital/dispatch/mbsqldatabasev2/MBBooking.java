/*
 * Holds one row of the booking table in package-visible fields, which MBBookingJobDBHandling reads
 * and writes directly, while the accessors serve callers outside the package. The defaults of 1
 * for asap, passengers and taxis apply only to bookings built here; reading a row overwrites them
 * with the stored values. Some text getters turn null into "" through text(), while the others
 * return the field as it is stored.
 */
package digital.dispatch.mbsqldatabasev2;

import digital.dispatch.mobilebooker.Util.Logger;

/**
 * A booking job. bookingType: 1 draft, 2 copy being sent, 3 booked. pickupTime, tripCreationTime
 * and tripCancelledTime are epoch milliseconds as text (pickupTime null = as soon as possible);
 * tripCompletionTime is the server's "yyyy-MM-dd HH:mm:ss". routeLink is the route id (0 = none).
 * Name, phone, dispatched car and completion time read as "" when not set.
 */
public class MBBooking {

    /**
     * These default to 0, which for routeLink means no route and for bookingType is none of the
     * listed types until it is set. id has no setter; MBBookingJobDBHandling assigns it on insert
     * and when reading a row.
     */
    int id, bookingType, routeLink, taxiRideID, tripStatus, isUnknown, alreadyPaid;
    /**
     * A new booking is as soon as possible, for one passenger and one taxi. numTaxis has no
     * setter, so outside this package a new booking keeps 1.
     */
    int asap = 1, numberOfPassengers = 1, numTaxis = 1;
    String pickupTime, passengerName, phoneNumber, remarks, dispatchedCar, tripCreationTime,
            tripCompletionTime, tripCancelledTime, paidAmount;

    public MBBooking() {
    }

    /**
     * Used by the name, phone, dispatched car and completion time getters only.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * The fields are logged raw, so an unset text field appears as "null" here and not as "".
     */
    public void print() {
        Logger.d("MBBooking", "id=" + id + " type=" + bookingType + " route=" + routeLink
                + " trip=" + taxiRideID + " status=" + tripStatus + " asap=" + asap
                + " pickupTime=" + pickupTime + " name=" + passengerName + " phone=" + phoneNumber
                + " passengers=" + numberOfPassengers + " taxis=" + numTaxis + " remarks=" + remarks
                + " car=" + dispatchedCar + " created=" + tripCreationTime
                + " completed=" + tripCompletionTime + " cancelled=" + tripCancelledTime
                + " unknown=" + isUnknown + " paid=" + alreadyPaid + " paidAmount=" + paidAmount);
    }

    public int getId() { return id; }

    public void setBookingType(int bookingType) { this.bookingType = bookingType; }

    public int getRouteLink() { return routeLink; }
    public void setRouteLink(int routeLink) { this.routeLink = routeLink; }

    public int getTaxiRideID() { return taxiRideID; }
    public void setTaxiRideID(int taxiRideID) { this.taxiRideID = taxiRideID; }

    public int getTripStatus() { return tripStatus; }
    public void setTripStatus(int tripStatus) { this.tripStatus = tripStatus; }

    public int getAsap() { return asap; }
    public void setAsap(int asap) { this.asap = asap; }

    public String getPickupTime() { return pickupTime; }
    public void setPickupTime(String pickupTime) { this.pickupTime = pickupTime; }

    /**
     * The setter stores null unchanged, so the database gets NULL even though this getter returns
     * "".
     */
    public String getPassengerName() { return text(passengerName); }
    public void setPassengerName(String passengerName) { this.passengerName = passengerName; }

    public String getPhoneNumber() { return text(phoneNumber); }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public int getNumberOfPassengers() { return numberOfPassengers; }
    public void setNumberOfPassengers(int number) { numberOfPassengers = number; }

    public int getNumTaxis() { return numTaxis; }

    /**
     * Not passed through text(), so this returns null when no remarks are set.
     */
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }

    public String getDispatchedCar() { return text(dispatchedCar); }
    public void setDispatchedCar(String dispatchedCar) { this.dispatchedCar = dispatchedCar; }

    /**
     * Returns null when unset, because the creation time is not passed through text().
     */
    public String getTripCreationTime() { return tripCreationTime; }
    public void setTripCreationTime(String time) { tripCreationTime = time; }

    public String getTripCompletionTime() { return text(tripCompletionTime); }
    public void setTripCompletionTime(String time) { tripCompletionTime = time; }

    public void setTripCancelledTime(String time) { tripCancelledTime = time; }

    public int getIsUnknown() { return isUnknown; }
    public void setIsUnknown(int isUnknown) { this.isUnknown = isUnknown; }

    public int getAlready_paid() { return alreadyPaid; }
    public void setAlready_paid(int alreadyPaid) { this.alreadyPaid = alreadyPaid; }

    /**
     * The amount is text as stored, and null when unset.
     */
    public String getPaidAmount() { return paidAmount; }
    public void setPaidAmount(String paidAmount) { this.paidAmount = paidAmount; }
}
