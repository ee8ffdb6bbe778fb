package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/**
 * One recalled trip; every field is "" when dispatch sent none. tripStatusUniformCode: 1/2
 * booked, 3 accepted, 4 arrived, 5 in service or ended, then detailTripStatusUniformCode: 1 in
 * service, 2 completed (with jobEndDateTime), 3-5 cancelled. Times are "yyyy-MM-dd HH:mm:ss".
 */
public class JobItem {
    public String taxi_ride_id, tripStatusUniformCode, detailTripStatusUniformCode, dispatchedCar,
            carLatitude, carLongitude, jobEndDateTime, bookingDateTime, redispatchJobID;

    public JobItem(Element e) {
        taxi_ride_id = ResponseWrapper.text(e, "taxi_ride_id");
        tripStatusUniformCode = ResponseWrapper.text(e, "tripStatusUniformCode");
        detailTripStatusUniformCode = ResponseWrapper.text(e, "detailTripStatusUniformCode");
        dispatchedCar = ResponseWrapper.text(e, "dispatchedCar");
        carLatitude = ResponseWrapper.text(e, "carLatitude");
        carLongitude = ResponseWrapper.text(e, "carLongitude");
        jobEndDateTime = ResponseWrapper.text(e, "jobEndDateTime");
        bookingDateTime = ResponseWrapper.text(e, "bookingDateTime");
        redispatchJobID = ResponseWrapper.text(e, "redispatchJobID");
    }
}
