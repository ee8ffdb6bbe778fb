/*
 * Builds the BookJob call: each setter stores one named field through the Request base's put, and
 * deliver maps the result element to a BookJobResponse. Setters can be called in any order before
 * the request is sent. Status 0 goes to onResponseReady, and other statuses go to onErrorResponse
 * with the full response, so callers can read its error fields.
 */
package digital.dispatch.soaplibraryv2.requests;

import java.util.List;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.BookJobResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

/**
 * Books a taxi. pickUpTime "yyyy-MM-dd HH:mm:ss" (none = as soon as possible); attributeList
 * holds attribute short names.
 */
public class BookJobRequest extends Request {

    public interface IBookJobResponseListener {
        void onResponseReady(BookJobResponse response);

        void onErrorResponse(ResponseWrapper response);
    }

    private final IBookJobResponseListener listener;

    public BookJobRequest(IBookJobResponseListener listener, IRequestTimerListener timerListener) {
        // The call name "BookJob" and the timer listener go to the Request base, which sends the
        // call and reports timer events.
        super("BookJob", timerListener);
        this.listener = listener;
    }

    public void setSysID(String value) {
        put("sysID", value);
    }

    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    public void setReqType(String value) {
        put("reqType", value);
    }

    public void setPhoneNum(String value) {
        put("phoneNum", value);
    }

    public void setPassengerName(String value) {
        put("passengerName", value);
    }

    public void setNumOfPassenger(String value) {
        put("numOfPassenger", value);
    }

    public void setNumOfTaxi(String value) {
        put("numOfTaxi", value);
    }

    public void setAdviseArrival(String value) {
        put("adviseArrival", value);
    }

    public void setForcedAddressFlag(String value) {
        put("forcedAddressFlag", value);
    }

    public void setPriority(String value) {
        put("priority", value);
    }

    public void setHardwareID(String value) {
        put("hardwareID", value);
    }

    public void setAccountCode(String value) {
        put("accountCode", value);
    }

    public void setPickUpTime(String value) {
        put("pickUpTime", value);
    }

    public void setPickUpUnit(String value) {
        put("pickUpUnit", value);
    }

    public void setPickupHouseNum(String value) {
        put("pickupHouseNum", value);
    }

    public void setPickUpStreetName(String value) {
        put("pickUpStreetName", value);
    }

    public void setPickUpDistrict(String value) {
        put("pickUpDistrict", value);
    }

    public void setPickUpLatitude(String value) {
        put("pickUpLatitude", value);
    }

    public void setPickUpLongitude(String value) {
        put("pickUpLongitude", value);
    }

    public void setPickup_postal(String value) {
        put("pickup_postal", value);
    }

    public void setDropOffUnit(String value) {
        put("dropOffUnit", value);
    }

    public void setDropOffHouseNum(String value) {
        put("dropOffHouseNum", value);
    }

    public void setDropOffStreetName(String value) {
        put("dropOffStreetName", value);
    }

    public void setDropOffDistrict(String value) {
        put("dropOffDistrict", value);
    }

    /**
     * The only setter taking a list; it goes through the same put as the string fields.
     */
    public void setAttributeList(List<String> value) {
        put("attributeList", value);
    }

    public void setRemark(String value) {
        put("remark", value);
    }

    @Override
    protected void deliver(Element result) {
        BookJobResponse r = new BookJobResponse(result);
        // Both outcomes carry the same BookJobResponse object; only the callback that receives it
        // differs.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
