/*
 * Holds no data; BookJobResponse uses only how many it creates.
 */
package digital.dispatch.soaplibraryv2.responses;

public class JobIDListItem {
}
