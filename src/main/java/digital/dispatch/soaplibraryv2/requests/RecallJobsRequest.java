/*
 * Builds a RecallJobs call from sysID, taxiCompanyID, criteria and jobList, then wraps the answer
 * in a RecallJobsResponse. Status 0 hands the caller the parsed JobItem array through
 * onResponseReady. Other statuses pass only the error text to onErrorResponse.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.RecallJobsResponse;

/** Asks for the state of trips; jobList is a comma-separated list of trip ids. */
public class RecallJobsRequest extends Request {

    public interface IRecallJobsResponseListener {
        void onResponseReady(RecallJobsResponse response);

        void onErrorResponse(String errorString);
    }

    private final IRecallJobsResponseListener listener;

    public RecallJobsRequest(IRecallJobsResponseListener listener,
            IRequestTimerListener timerListener) {
        super("RecallJobs", timerListener);
        this.listener = listener;
    }

    public void setSysID(String value) {
        put("sysID", value);
    }

    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    public void setCriteria(String value) {
        put("criteria", value);
    }

    /**
     * The list travels as one text element. Nothing here splits it on commas, and Request escapes
     * any &, <, > or double quote in it.
     */
    public void setJobList(String value) {
        put("jobList", value);
    }

    @Override
    protected void deliver(Element result) {
        RecallJobsResponse r = new RecallJobsResponse(result);
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r.getErrorString());
    }
}
