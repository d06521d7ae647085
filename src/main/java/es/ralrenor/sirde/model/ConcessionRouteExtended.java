/*
 * Mutable data holder for one extended concession route: string ids, a name, origin and
 * destination data (a stop code as int, population code and name as strings), a disabled string,
 * an origin-destiny name and an active flag. Apart from the route number, each field has a plain
 * getter and setter with no checks, so null strings and zero codes are stored as given. The route
 * number is the only value kept twice: setNumRoute writes both a per-instance copy and a
 * class-wide static, and the two getters read different ones.
 */
package es.ralrenor.sirde.model;

public class ConcessionRouteExtended {

    private static final String TAG = "ConcessionRouteExtended";
    /**
     * This field is static, so one value is shared by every instance. A set on any object changes
     * what getNumRoute returns for all of them. Each route keeps its own number in
     * routeExtendedOwnNumRoute.
     */
    private static int routeExtendedNumRoute;
    /**
     * Read back only through getRouteExtendedNumRoute and written only by setNumRoute, so it stays
     * 0 on a route whose setNumRoute was never called.
     */
    private int routeExtendedOwnNumRoute;
    /**
     * Numeric id, held apart from the string routeExtendedId; nothing in this class keeps the two
     * in step.
     */
    private int id;
    private String routeExtendedId;
    private String routeExtendedRouteId;
    private String routeExtendedVac;
    private String routeExtendedName;
    private String routeExtendedOriginId;
    /**
     * Stop codes are ints and default to 0 when unset, while the matching population fields are
     * strings that default to null.
     */
    private int routeExtendedOriginCodigoParada;
    private String routeExtendedOriginCodigoPoblacion;
    private String routeExtendedOriginNombrePoblacion;
    private String routeExtendedDestinyId;
    private int routeExtendedDestinyCodigoParada;
    private String routeExtendedDestinyCodigoPoblacion;
    private String routeExtendedDestinyNombrePoblacion;
    /**
     * Held as a string and never read by the class itself, so it has no link to
     * routeExtendedIsActive.
     */
    private String routeExtendedDisabled;
    private String routeExtendedOriginDestinyName;
    /**
     * Starts true, so a new route counts as active until setRouteExtendedIsActive(false) is
     * called.
     */
    private boolean routeExtendedIsActive = true;

    /**
     * Static, so it needs no instance and returns the number set last on any route: after
     * a.setNumRoute(3) then b.setNumRoute(7), getNumRoute() gives 7 while
     * a.getRouteExtendedNumRoute() still gives 3.
     */
    public static int getNumRoute() {
        return ConcessionRouteExtended.routeExtendedNumRoute;
    }

    /**
     * Sets this route's own number and also writes the class-wide field, so the last caller wins
     * for getNumRoute.
     */
    public void setNumRoute(int numRoute) {
        ConcessionRouteExtended.routeExtendedNumRoute = numRoute;
        this.routeExtendedOwnNumRoute = numRoute;
    }

    /**
     * Returns the number stored on this instance by setNumRoute, unaffected by calls on other
     * routes.
     */
    public int getRouteExtendedNumRoute() {
        return routeExtendedOwnNumRoute;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRouteExtendedId() {
        return routeExtendedId;
    }

    public void setRouteExtendedId(String routeExtendedId) {
        this.routeExtendedId = routeExtendedId;
    }

    /**
     * Holds the route reference as a string beside the route's own routeExtendedId; the class does
     * not relate the two.
     */
    public String getRouteExtendedRouteId() { return this.routeExtendedRouteId; }

    public void setRouteExtendedRouteId(String routeExtendedRouteId) { this.routeExtendedRouteId = routeExtendedRouteId; }

    public String getRouteExtendedVac() {
        return routeExtendedVac;
    }

    public void setRouteExtendedVac(String routeExtendedVac) {
        this.routeExtendedVac = routeExtendedVac;
    }

    public String getRouteExtendedName() {
        return routeExtendedName;
    }

    public void setRouteExtendedName(String routeExtendedName) {
        this.routeExtendedName = routeExtendedName;
    }

    public String getRouteExtendedOriginId() {
        return routeExtendedOriginId;
    }

    public void setRouteExtendedOriginId(String routeExtendedOriginId) {
        this.routeExtendedOriginId = routeExtendedOriginId;
    }

    public int getRouteExtendedOriginCodigoParada() {
        return routeExtendedOriginCodigoParada;
    }

    public void setRouteExtendedOriginCodigoParada(int routeExtendedOriginCodigoParada) {
        this.routeExtendedOriginCodigoParada = routeExtendedOriginCodigoParada;
    }

    public String getRouteExtendedOriginCodigoPoblacion() {
        return routeExtendedOriginCodigoPoblacion;
    }

    public void setRouteExtendedOriginCodigoPoblacion(String routeExtendedOriginCodigoPoblacion) {
        this.routeExtendedOriginCodigoPoblacion = routeExtendedOriginCodigoPoblacion;
    }

    public String getRouteExtendedOriginNombrePoblacion() {
        return routeExtendedOriginNombrePoblacion;
    }

    public void setRouteExtendedOriginNombrePoblacion(String routeExtendedOriginNombrePoblacion) {
        this.routeExtendedOriginNombrePoblacion = routeExtendedOriginNombrePoblacion;
    }

    public String getRouteExtendedDestinyId() {
        return routeExtendedDestinyId;
    }

    public void setRouteExtendedDestinyId(String routeExtendedDestinyId) {
        this.routeExtendedDestinyId = routeExtendedDestinyId;
    }

    public int getRouteExtendedDestinyCodigoParada() {
        return routeExtendedDestinyCodigoParada;
    }

    public void setRouteExtendedDestinyCodigoParada(int routeExtendedDestinyCodigoParada) {
        this.routeExtendedDestinyCodigoParada = routeExtendedDestinyCodigoParada;
    }

    public String getRouteExtendedDestinyCodigoPoblacion() {
        return routeExtendedDestinyCodigoPoblacion;
    }

    public void setRouteExtendedDestinyCodigoPoblacion(String routeExtendedDestinyCodigoPoblacion) {
        this.routeExtendedDestinyCodigoPoblacion = routeExtendedDestinyCodigoPoblacion;
    }

    public String getRouteExtendedDestinyNombrePoblacion() {
        return routeExtendedDestinyNombrePoblacion;
    }

    public void setRouteExtendedDestinyNombrePoblacion(String routeExtendedDestinyNombrePoblacion) {
        this.routeExtendedDestinyNombrePoblacion = routeExtendedDestinyNombrePoblacion;
    }

    public String getRouteExtendedDisabled() {
        return routeExtendedDisabled;
    }

    public void setRouteExtendedDisabled(String routeExtendedDisabled) {
        this.routeExtendedDisabled = routeExtendedDisabled;
    }

    public String getRouteExtendedOriginDestinyName() { return routeExtendedOriginDestinyName; }

    public void setRouteExtendedOriginDestinyName(String routeExtendedOriginDestinyName) { this.routeExtendedOriginDestinyName = routeExtendedOriginDestinyName; }

    public boolean isRouteExtendedIsActive() { return routeExtendedIsActive; }

    public void setRouteExtendedIsActive(boolean routeExtendedIsActive) { this.routeExtendedIsActive = routeExtendedIsActive; }
}
