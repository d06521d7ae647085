/*
 * Builds the backend endpoint URLs by appending fixed paths to BASE_URL in static fields, which
 * setters can later replace one by one. Each endpoint is concatenated once, when the class is
 * initialized, so setBaseUrl changes only what getBaseUrl and GetWebServer see; the endpoint
 * fields keep their old base unless each is set with its own setter. GetWebServer extracts the
 * host part of the base URL.
 */
package es.ralrenor.sirde.constants;

public class ServiceURLs {

       /**
        * Must stay declared above the endpoint fields: it is not a compile-time constant, so
        * static initializers run in text order and any endpoint declared above it would begin with
        * "null".
        */
       private static String BASE_URL = "https://sirde-api-android.mitma.gob.es/api/v4.0";

    public static String URL_ACTIVATION =
            BASE_URL + "/Device/Activar";

    public static String URL_AUTHENTICATION =
            BASE_URL + "/Device/Autenticar";

    public static String URL_LOGIN_ACTIVATION_STATE_INSPECTOR =
            BASE_URL + "/Device/EstadoActivacion";

    public static String URL_TICKETS =
            BASE_URL + "/TicketsAdv/RegistrarBilletes";

    public static String URL_TRIPS =
            BASE_URL + "/ViajesAdv/RegistrarViajes";

    public static String URL_INCIDENCES =
            BASE_URL + "/IncidenciasAdv/RegistrarIncidencias";

    public static String URL_POSITIONS =
            BASE_URL + "/PosicionesAdv/RegistrarPosiciones";

    public static String URL_LOGIN_INSPECTOR =
            BASE_URL + "/Login";

    public static String URL_USER_CONCESSIONS_INSPECTOR =
            BASE_URL + "/User/Concessions";

    /**
     * Ends with the concesion query parameter left open, so callers append the concession value;
     * the two URLs below follow the same pattern.
     */
    public static String URL_ROUTES =
            BASE_URL + "/Rutas/Lista?concesion=";

    public static String URL_ROUTE_ORIGDEST =
            BASE_URL + "/Rutas/OrigenesDestinos?concesion=";

    public static String URL_CITIES =
            BASE_URL + "/Rutas/Extremos?concesion=";

    public static String URL_MESSAGES =
            BASE_URL + "/Message";

    public static String URL_SERVER_DATE =
            BASE_URL + "/FechaHora/GetFechaHora";

    public static String URL_SERVER_LAST_VERSION =
            BASE_URL + "/Apk/LastVersion";

    public static String URL_SERVER_DOWNLOAD_LAST_VERSION =
            BASE_URL + "/Apk/DownloadLastVersion";

    public static String URL_CHANGE_DATE =
            BASE_URL + "/DeviceChanges/CambioHora";

    public static String URL_STATUS_CONNECTION =
            BASE_URL + "/DeviceChanges/ActualizarEstadoConexion";

    public static String URL_GET_CONFIG =
            BASE_URL + "/Config/GetConfig";

    /*LEER SI SE ESTÁ USANDO PREPRODUCCIÓN*/

    public static boolean ARE_PRE = false;

    /*FUNCIONES DE LECTURA DE LAS URL*/
    public static String getBaseUrl(){
        return BASE_URL;
    }

    /*FUNCIONES DE ESCRITURA DE LAS URL*/

    public static void setBaseUrl(String baseUrl) {
        // Does not rebuild the endpoint URLs above, which were concatenated from the previous base
        // at class initialization.
        BASE_URL  = baseUrl;
    }

    /**
     * Each setter replaces the complete URL, so the argument must already include the base and the
     * path.
     */
    public static void setUrlActivation(String urlActivation) {
        URL_ACTIVATION  = urlActivation;
    }

    public static void setUrlAuthentication(String urlAuthentication) {
        URL_AUTHENTICATION  = urlAuthentication;
    }

    public static void setUrlLoginActivationStateInspector(String urlLoginActivationStateInspector) {
        URL_LOGIN_ACTIVATION_STATE_INSPECTOR  = urlLoginActivationStateInspector;
    }

    public static void setUrlTickets(String urlTickets) {
        URL_TICKETS  = urlTickets;
    }

    public static void setUrlTrips(String urlTrips) {
        URL_TRIPS  = urlTrips;
    }

    public static void setUrlIncidences(String urlIncidences) {
        URL_INCIDENCES  = urlIncidences;
    }

    public static void setUrlPositions(String urlPositions) {
        URL_POSITIONS  = urlPositions;
    }

    public static void setUrlLoginInspector(String urlLoginInspector) {
        URL_LOGIN_INSPECTOR  = urlLoginInspector;
    }

    public static void setUrlUserConcessionsInspector(String urlUserConcessionsInspector) {
        URL_USER_CONCESSIONS_INSPECTOR  = urlUserConcessionsInspector;
    }

    public static void setUrlRoutes(String urlRoutes) {
        URL_ROUTES  = urlRoutes;
    }

    public static void setUrlRouteOrigdest(String urlRouteOrigdest) {
        URL_ROUTE_ORIGDEST  = urlRouteOrigdest;
    }

    public static void setUrlCities(String urlCities) {
        URL_CITIES  = urlCities;
    }

    public static void setUrlMessages(String urlMessages) {
        URL_MESSAGES  = urlMessages;
    }

    public static void setUrlServerDate(String urlServerDate) {
        URL_SERVER_DATE  = urlServerDate;
    }

    public static void setUrlServerLastVersion(String urlServerLastVersion) {
        URL_SERVER_LAST_VERSION  = urlServerLastVersion;
    }

    public static void setUrlServerDownloadLastVersion(String urlServerDownloadLastVersion) {
        URL_SERVER_DOWNLOAD_LAST_VERSION  = urlServerDownloadLastVersion;
    }

    public static void setUrlChangeDate(String urlChangeDate) {
        URL_CHANGE_DATE  = urlChangeDate;
    }

    public static void setUrlStatusConnection(String urlStatusConnection) {
        URL_STATUS_CONNECTION  = urlStatusConnection;
    }

    public static void setUrlGetConfig(String urlGetConfig) {
        URL_GET_CONFIG  = urlGetConfig;
    }

    //Funciones útiles
    public static String GetWebServer(){
        String Host="";
        int iIni=0, iFin=0;

        // An empty base yields an empty host rather than an exception from substring.
        if (BASE_URL.length()==0)
            return Host;

        iIni = BASE_URL.indexOf("//");
        iFin = BASE_URL.length();

        if (iIni<0)
            iIni=0;
        else
            iIni+=2;

        iFin = BASE_URL.indexOf('/',iIni+1);
        if (iFin<iIni)
            iFin=BASE_URL.length();

        Host = BASE_URL.substring(iIni,iFin);
        return Host;
    }
}
