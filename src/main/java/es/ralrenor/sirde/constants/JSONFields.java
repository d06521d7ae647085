/*
 * Holds string constants that match JSON key names, grouped by the payload named in each block's
 * comment: inspector login, device activation, token refresh, configuration, companies and
 * concessions, date ranges and connection status, routes with their origins and destinations, and
 * version details. Keys are case-sensitive, so "name" for a route and "Name" for an extended route
 * are distinct keys.
 */
package es.ralrenor.sirde.constants;

/**
 * Has only static constants, so callers read them through the class name and need no instance.
 */
public class JSONFields {

    //Json Inspector
    public static final String FIELD_INSPECTOR_PASSWORD = "password";
    public static final String FIELD_INSPECTOR_USERNAME = "usuario";

    //Json Activation
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_DEVICE_ID = "device_id";
    public static final String FIELD_APP_VERSION = "app_version";

    //Json Authentication
    public static final String FIELD_REFRESH_TOKEN = "refresh";

    //Json Config Data
    public static final String FIELD_CONFIG = "config";
    public static final String FIELD_DATA_EXPIRATION = "t_perm_datos";
    public static final String FIELD_PENDING_INTERVAL = "t_sync_off";
    public static final String FIELD_GPS_INTERVAL = "t_gps";
    public static final String FIELD_SHOW_ALERTS = "mostrar_alertas";

    public static final String FIELD_MAX_MIN_PREREGISTRATION = "config_max_min_preregistration";
    public static final String FIELD_VAC_VALIDATION = "validar_VAC";
    public static final String FIELD_DATE_VALIDATION = "validar_fecha";
    public static final String FIELD_MAX_DAYS_SYNC = "config_max_day_sync";
    public static final String FIELD_MAX_HOURS_DELIVERY = "config_max_hours";

    public static final String FIELD_ROUTE_INPUT_TYPE = "tipo_entrada_rutas";

    //Json Concessions
    public static final String FIELD_COMPANIES = "empresas";
    public static final String FIELD_COMPANY = "empresa";
    public static final String FIELD_COMPANY_ID = "id_empresa";
    /**
     * The company name is read from the key empresa1, which is a different key from empresa on the
     * line above.
     */
    public static final String FIELD_COMPANY_NAME = "empresa1";
    public static final String FIELD_COMPANY_DESCRIPTION = "descripcion";
    /**
     * Holds the same string as FIELD_CONCESSIONS below, so both constants address one and the same
     * key.
     */
    public static final String FIELD_COMPANY_CONCESSIONS = "concesiones";
    public static final String FIELD_COMPANY_DISABLED = "disabled";
    public static final String FIELD_CONCESSIONS = "concesiones";
    public static final String FIELD_CONCESSION_ID = "id_concesion";
    public static final String FIELD_CONCESSION_TITLE = "titulo";
    public static final String FIELD_CONCESSION_ISACTIVE = "isActive";


    //Other
    public static final String FIELD_TO_DATE = "to_date";
    public static final String FIELD_FROM_DATE = "from_date";
    public static final String FIELD_CONNECTION_STATUS = "connectionStatus";

    //Json Routes
    public static final String FIELD_ROUTE_ID = "sid";
    public static final String FIELD_ROUTE_NAME = "name";
    public static final String FIELD_NUM_ROUTE = "NumRuta";
    //Json Routes extended
    public static final String FIELD_ROUTE_EXTENDED_ID_RUTA = "IdRuta";
    public static final String FIELD_ROUTE_EXTENDED_NAME = "Name";
    public static final String FIELD_ROUTE_EXTENDED_VAC = "Vac";
    public static final String FIELD_ROUTE_EXTENDED_DESHABILITADA = "Deshabilitada";
    public static final String FIELD_ROUTE_EXTENDED_ORIGENESDESTINOS = "OrigenesDestinos";
    public static final String FIELD_ROUTE_EXTENDED_ORIGEN = "Origenes";
    public static final String FIELD_ROUTE_EXTENDED_ORIGEN_CODIGO_POBLACION = "CodigoPoblacionOrigen";
    /**
     * Origins, destinations and the extended route itself all use the key $id; these three
     * constants share one value and differ only in which object they are read from.
     */
    public static final String FIELD_ROUTE_EXTENDED_ORIGEN_ID = "$id";
    public static final String FIELD_ROUTE_EXTENDED_ORIGEN_CODIGO_PARADA = "CodigoParadaOrigen";
    public static final String FIELD_ROUTE_EXTENDED_ORIGEN_NOMBRE_POBLACION = "NombrePoblacionOrigen";
    public static final String FIELD_ROUTE_EXTENDED_DESTINO = "Destinos";
    public static final String FIELD_ROUTE_EXTENDED_DESTINO_CODIGO_POBLACION = "CodigoPoblacionDestino";
    public static final String FIELD_ROUTE_EXTENDED_DESTINO_ID = "$id";
    public static final String FIELD_ROUTE_EXTENDED_DESTINO_CODIGO_PARADA = "CodigoParadaDestino";
    public static final String FIELD_ROUTE_EXTENDED_DESTINO_NOMBRE_POBLACION = "NombrePoblacionDestino";
    public static final String FIELD_ROUTE_EXTENDED_ID = "$id";


    // Json Version
    public static final String FIELD_LAST_VERSION_MIN_SDK = "min_sdk";
    public static final String FIELD_LAST_VERSION_NAME = "version_name";
}
