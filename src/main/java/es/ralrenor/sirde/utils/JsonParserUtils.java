/*
 * Turns JSON responses from the server into local state: tokens and configuration go to the
 * default shared preferences through PreferenceUtils, while concessions, routes, cities and
 * extended routes go to the MySQLiteHelper database that FomentoApplication provides.
 * parseAuthenticationResponse is the entry point after login: it marks stored concessions
 * inactive, walks the companies, hands each enabled company's concessions to parseConcessions,
 * then saves the tokens and the config block. Each list parser empties its table first and inserts
 * the whole built list in one call at the end. Most methods catch JSONException and only print it,
 * so the caller is never told that parsing stopped partway.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.util.Log;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ConcessionCity;
import es.ralrenor.sirde.model.ConcessionRoute;
import es.ralrenor.sirde.model.ConcessionRouteExtended;
import es.ralrenor.sirde.model.Concessions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserUtils {

    /**
     * Both tokens are read before anything else, so a response missing either one changes nothing.
     * A company entry that fails to parse stops the method before the tokens are stored, but
     * concessions have already been marked inactive by then.
     */
    public static void parseAuthenticationResponse(Context context, JSONObject response){

        String token = "";
        String refreshToken = "";

        try {
            token = response.getString("token");
            refreshToken = response.getString("refresh");

            JSONArray jsonArray = response.getJSONArray("empresas");
            // Shared by every enabled company: parseConcessions appends to it and checks it for
            // ids already seen, so it builds up all companies' concessions.
            ArrayList<Concessions> concessions = new ArrayList<>();

            MySQLiteHelper db = ((FomentoApplication) context.getApplicationContext()).getDatabase();
            // Every stored concession is marked inactive before any company is parsed.
            db.setInactiveAllConcessions();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject company = jsonArray.getJSONObject(i);

                int companyId = company.getInt("id_empresa");
                String companyName = company.getString("empresa");
                boolean isDisabled = company.getBoolean("disabled");

                // Disabled companies are skipped entirely, so their concessions never enter the
                // shared list.
                if(!isDisabled){
                    parseConcessions(context, company.getJSONArray("concesiones"), concessions, companyId, companyName);
                }
            }

            PreferenceUtils.setStringPreference(context, PreferenceUtils.PREF_TOKEN, token);
            PreferenceUtils.setStringPreference(context, PreferenceUtils.PREF_REFRESH_TOKEN, refreshToken);

            // The config block is parsed last. If it is missing or has an ill-typed field, the
            // JSONException is caught below, after the tokens were already saved.
            if(response != null) parseConfiguration(context, response.getJSONObject("config"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both fields are read before either is written, so if either is missing, neither token is
     * stored.
     */
    public static void parseRefreshResponse(Context context, JSONObject response){

        String token = "";
        String refreshToken = "";

        try {
            token = response.getString("token");
            refreshToken = response.getString("refresh");

            PreferenceUtils.setStringPreference(context, PreferenceUtils.PREF_TOKEN, token);
            PreferenceUtils.setStringPreference(context, PreferenceUtils.PREF_REFRESH_TOKEN, refreshToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by concession id that returns the first match or null. A null id never
     * matches.
     */
    private static Concessions existConcession(ArrayList<Concessions> concessions, String concesion_id) {
        for (Concessions concession : concessions) {
            if (concesion_id != null && concesion_id.equals(concession.getConcesionId())) {
                return concession;
            }
        }
        return null;
    }


    /**
     * Builds one Concessions per entry, tagged with the given company, and appends ids not yet in
     * the caller's list. A repeated id is not appended; it is reactivated in the database instead.
     * Every call empties the concessions table and then writes the whole accumulated list, so
     * later calls rewrite earlier companies' entries too. JSONException propagates to the caller.
     */
    public static void parseConcessions(Context context, JSONArray jsonArray, ArrayList<Concessions> concessions, int companyId, String companyName) throws JSONException {

        MySQLiteHelper db = ((FomentoApplication) context.getApplicationContext()).getDatabase();
        // Delete all
        db.emptyConcessions();

        int len = jsonArray.length();
        for (int i = 0; i<len;i++){
            Concessions concession = new Concessions();

            String codeConcession = jsonArray.getJSONObject(i).getString("id_concesion");
            String title = jsonArray.getJSONObject(i).getString("titulo");

            concession.setCompanyId(companyId);
            concession.setCompanyName(companyName);
            concession.setConcesionId(codeConcession);
            concession.setConcessionTitle(title);

            // Example: company A sends ids X and Y, and company B then sends Y and Z. The list
            // ends as X, Y, Z, and for Y only setActivationForConcessions is called.
            Concessions concessionExist = existConcession(concessions, codeConcession);

            if(concessionExist==null)
                concessions.add(concession);
            else
                db.setActivationForConcessions(codeConcession, true);
        }

        db.addConcessions(concessions);
    }

    /**
     * Each array element becomes one route, with the id taken from sid and the name from name. The
     * insert sits inside the try, so if any element fails, nothing is inserted and the table stays
     * empty.
     */
    public static void parseConcessionRoutes(Context context, JSONArray jsonArray) {

        MySQLiteHelper db = ((FomentoApplication) context.getApplicationContext()).getDatabase();
        // Delete all
        db.emptyConcessionRoutes();

        ArrayList<ConcessionRoute> routes = new ArrayList<>();

        int len = jsonArray.length();
        try {
            for (int i = 0; i < len; i++) {
                ConcessionRoute route = new ConcessionRoute();
                routes.add(route);

                route.setRouteId(jsonArray.getJSONObject(i).getString("sid"));
                route.setRouteName(jsonArray.getJSONObject(i).getString("name"));
            }
            db.addConcessionsRoutes(routes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Origins are stored with type 0 and destinations with type 1 in one table, which is emptied
     * first. Origin sids must be numeric strings, or Integer.valueOf throws NumberFormatException
     * out of this method. Destination sids that are empty, start with '#', or fail to parse become
     * id 0. Example: "#12" and "abc" both give 0, while "34" gives 34. A JSONException is caught
     * before the insert, which leaves the table empty.
     */
    public static void parseConcessionCities(Context context, JSONObject response) {

        MySQLiteHelper db = ((FomentoApplication) context.getApplicationContext()).getDatabase();
        // Delete all
        db.emptyConcessionsCities();

        ArrayList<ConcessionCity> cities = new ArrayList<>();

        try {
            JSONArray origenes = response.getJSONArray("origenes");
            int len = origenes.length();

            for (int i = 0; i < len; i++) {
                ConcessionCity city = new ConcessionCity();
                cities.add(city);

                city.setCityId(Integer.valueOf(origenes.getJSONObject(i).getString("sid")));
                city.setCityName(origenes.getJSONObject(i).getString("name"));
                city.setCityType(0);
            }

            JSONArray destinos = response.getJSONArray("destinos");
            len = destinos.length();

            for (int i = 0; i < len; i++) {
                ConcessionCity city = new ConcessionCity();
                cities.add(city);

                String sid = destinos.getJSONObject(i).getString("sid");

                // tipo # o no numérico: por defecto al 0
                if (sid == null || sid.isEmpty() || sid.charAt(0) == '#') {
                    city.setCityId(0);
                } else {
                    try {
                        city.setCityId(Integer.valueOf(sid));
                    } catch (Exception e) {
                        city.setCityId(0);
                    }
                }
                city.setCityName(destinos.getJSONObject(i).getString("name"));
                city.setCityType(1);
            }
            db.addConcessionCities(cities);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens routes into one record per origin–destination pair: each entry of a route's
     * OrigenesDestinos array becomes a record that carries the route-level fields plus that pair's
     * stop and town data. A JSONException abandons only the rest of its own route. Records already
     * built from that route are kept, and all records are inserted together at the end.
     */
    public static void parseConcessionRouteExtended(Context context, JSONArray jsonArray) {

        MySQLiteHelper db = ((FomentoApplication) context.getApplicationContext()).getDatabase();
        // Delete all
        db.emptyConcessionRouteExtended();

        ArrayList<ConcessionRouteExtended> routesExtended = new ArrayList<>();

        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject route = jsonArray.getJSONObject(i);

                JSONArray jsonArrayOD = route.getJSONArray("OrigenesDestinos");
                int lenOD = jsonArrayOD.length();

                String ruta_id = route.getString("IdRuta");

                for (int od = 0; od < lenOD; od++) {
                    JSONObject objOD = jsonArrayOD.getJSONObject(od);

                    ConcessionRouteExtended routeExtended = new ConcessionRouteExtended();

                    // Route-level fields are copied into every pair's record, so all records of
                    // one route share the same id, route id, Vac and disabled values.
                    routeExtended.setRouteExtendedId(route.getString("$id"));
                    routeExtended.setRouteExtendedRouteId(ruta_id);
                    routeExtended.setRouteExtendedVac(route.getString("Vac"));
                    routeExtended.setRouteExtendedDisabled(route.getString("Deshabilitada"));

                    int numRuta;
                    // When NumRuta is missing or not an int, the number falls back to the text
                    // after the first ':' in IdRuta. Example: "R:17" gives 17 and "R:x" gives 0.
                    // An IdRuta with no colon gives 0 and logs an error.
                    try {
                        numRuta = route.getInt("NumRuta");
                    } catch (Exception e1) {
                        int pos = ruta_id.indexOf(':');
                        if (pos >= 0) {
                            String numruta_string = ruta_id.substring(pos + 1);
                            int numruta_num;
                            try {
                                numruta_num = Integer.parseInt(numruta_string);
                            } catch (Exception e2) {
                                numruta_num = 0;
                            }
                            numRuta = numruta_num;
                        } else {
                            numRuta = 0;
                            Log.e("RUTAS", "parseConcessionRouteExtended: Numero de ruta no valid", e1);
                        }
                    }
                    routeExtended.setNumRoute(numRuta);

                    // The origin id and the destination id both come from the pair's own $id, so
                    // they are equal in each record.
                    routeExtended.setRouteExtendedOriginId(objOD.getString("$id"));
                    routeExtended.setRouteExtendedOriginCodigoParada(objOD.getInt("CodigoParadaOrigen"));
                    routeExtended.setRouteExtendedOriginCodigoPoblacion(objOD.getString("CodigoPoblacionOrigen"));
                    String orig_name = objOD.getString("NombrePoblacionOrigen");
                    routeExtended.setRouteExtendedOriginNombrePoblacion(orig_name);

                    routeExtended.setRouteExtendedDestinyId(objOD.getString("$id"));
                    routeExtended.setRouteExtendedDestinyCodigoParada(objOD.getInt("CodigoParadaDestino"));
                    routeExtended.setRouteExtendedDestinyCodigoPoblacion(objOD.getString("CodigoPoblacionDestino"));
                    String dest_name = objOD.getString("NombrePoblacionDestino");
                    routeExtended.setRouteExtendedDestinyNombrePoblacion(dest_name);

                    // Example: IdRuta "R:17" with towns A and B gives the name "R:17 A-B".
                    String name = ruta_id + " " + orig_name + "-" + dest_name;
                    routeExtended.setRouteExtendedName(name);
                    routesExtended.add(routeExtended);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("RUTAS", "parseConcessionRouteExtended: Ruta no valida", e);
            }

        }
        db.addConcessionRoutesExtended(routesExtended);
    }

    /**
     * Stores each config value as soon as it is read, under a preference key of the same name. A
     * missing or ill-typed field throws out of this method, after the earlier fields were already
     * saved.
     */
    public static void parseConfiguration(Context context, JSONObject configJson) throws JSONException {

        PreferenceUtils.setIntPreference(context, PreferenceUtils.PREF_GPS_INTERVAL, configJson.getInt("t_gps"));
        PreferenceUtils.setIntPreference(context, PreferenceUtils.PREF_DATA_EXPIRATION,configJson.getInt("t_perm_datos"));
        PreferenceUtils.setIntPreference(context, PreferenceUtils.PREF_PENDING_INTERVAL,configJson.getInt("t_sync_off"));

        PreferenceUtils.setBooleanPreference(context, PreferenceUtils.PREF_VAC_VALIDATION, configJson.getBoolean("validar_VAC"));
        PreferenceUtils.setBooleanPreference(context, PreferenceUtils.PREF_SHOW_ALERTS, configJson.getBoolean("mostrar_alertas"));
        PreferenceUtils.setBooleanPreference(context, PreferenceUtils.PREF_DATE_VALIDATION,configJson.getBoolean("validar_fecha"));

        PreferenceUtils.setIntPreference(context, PreferenceUtils.PREF_ROUTE_INPUT_TYPE,configJson.getInt("tipo_entrada_rutas"));
    }
}
