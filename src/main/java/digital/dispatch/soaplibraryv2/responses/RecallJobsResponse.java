/*
 * Wraps every JobItem element at any depth below the answer, in document order; with no match the
 * array is empty.
 */
package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

import java.util.List;

/** The state of the recalled trips; never a null list. */
public class RecallJobsResponse extends ResponseWrapper {
    private final JobItem[] jobs;

    public RecallJobsResponse(Element result) {
        super(result);
        List<Element> l = items(result, "JobItem");
        jobs = new JobItem[l.size()];
        for (int i = 0; i < jobs.length; i++) jobs[i] = new JobItem(l.get(i));
    }

    public JobItem[] GetList() {
        return jobs;
    }
}
