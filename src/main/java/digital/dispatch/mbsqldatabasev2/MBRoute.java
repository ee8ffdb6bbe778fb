package digital.dispatch.mbsqldatabasev2;

import digital.dispatch.mobilebooker.Util.Logger;

/**
 * A pickup and drop-off pair. The links are address ids (0 = none); routeBookingLink is the
 * owning booking's id (0 for a favourite); favorite is 1 for a saved favourite.
 */
public class MBRoute {

    int id, pickupAddrLink, dropoffAddrLink, routeBookingLink, favorite;

    public MBRoute() {
    }

    public void print() {
        Logger.d("MBRoute", "id=" + id + " pickup=" + pickupAddrLink + " dropoff=" + dropoffAddrLink
                + " booking=" + routeBookingLink + " favorite=" + favorite);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getPickupAddrLink() { return pickupAddrLink; }
    public void setPickupAddrLink(int link) { pickupAddrLink = link; }

    public int getDropoffAddrLink() { return dropoffAddrLink; }
    public void setDropoffAddrLink(int link) { dropoffAddrLink = link; }

    public int getRouteBookingLink() { return routeBookingLink; }
    public void setRouteBookingLink(int link) { routeBookingLink = link; }

    public void setFavorite(int favorite) { this.favorite = favorite; }
}
