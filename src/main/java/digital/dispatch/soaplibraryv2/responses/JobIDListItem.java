package digital.dispatch.soaplibraryv2.responses;

public class JobIDListItem {
    public String jobID;

    public JobIDListItem(String jobID) {
        this.jobID = jobID;
    }
}
