/*
 * Reads the trip id and counts the JobIDListItem elements in a booking answer.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

/** A booking's trip id (TRID) and the jobs dispatch made for it. */
public class BookJobResponse extends ResponseWrapper {
    private final int trid;
    private final JobIDListItem[] jobs;

    public BookJobResponse(Element result) {
        super(result);
        // A missing or non-numeric TRID reads as 0.
        trid = toInt(text(result, "TRID"), 0);
        jobs = new JobIDListItem[items(result, "JobIDListItem").size()];
        // Only the number of entries reflects the answer; each entry is a new, empty
        // JobIDListItem.
        for (int i = 0; i < jobs.length; i++) jobs[i] = new JobIDListItem();
    }

    public int getTRID() {
        return trid;
    }

    public JobIDListItem[] GetList() {
        return jobs;
    }
}
