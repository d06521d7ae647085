package es.ralrenor.sirde.model;

/**
 * A route of the selected concession, a row of the routes table.
 */
public class ConcessionRoute {

    private String routeId;
    private String routeName;

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }
}
