package digital.dispatch.soaplibraryv2.responses;

import org.w3c.dom.Element;

import java.util.List;

/** A booking's trip id (TRID) and the job ids dispatch made for it. */
public class BookJobResponse extends ResponseWrapper {
    private final int trid;
    private final JobIDListItem[] jobs;

    public BookJobResponse(Element result) {
        super(result);
        trid = toInt(text(result, "TRID"), 0);
        List<Element> l = items(result, "JobIDListItem");
        jobs = new JobIDListItem[l.size()];
        for (int i = 0; i < jobs.length; i++) jobs[i] = new JobIDListItem(text(l.get(i), "jobID"));
    }

    public int getTRID() {
        return trid;
    }

    public JobIDListItem[] GetList() {
        return jobs;
    }
}
