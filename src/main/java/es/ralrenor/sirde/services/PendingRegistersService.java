/*
 * Runs in the background and sends locally stored pending trips, positions, tickets and incidences
 * to the server in batches. A Timer fires TimeDisplayTimerTask at the interval stored in
 * preferences, and the task posts its work to mHandler, so the database reads and request queuing
 * run on the thread that created the service. Every six hours the task also fetches server
 * configuration and saves selected values to preferences. The pending lists kept in fields are
 * written by each send cycle and read by the matching success callback, which marks each record
 * sent or failed. A 412 error triggers re-authentication with the stored credentials, and
 * refreshingToken keeps only one such request in flight.
 */
package es.ralrenor.sirde.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.VolleyError;

import es.ralrenor.sirde.activities.responsible.LoginActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.ServerConfig;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.requests.ApiItemsResponse;
import es.ralrenor.sirde.requests.AuthenticationRequest;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.GetConfigRequest;
import es.ralrenor.sirde.requests.IncidenceRequest;
import es.ralrenor.sirde.requests.PositionRequest;
import es.ralrenor.sirde.requests.TicketRequest;
import es.ralrenor.sirde.requests.TripRequest;
import es.ralrenor.sirde.utils.JsonParserUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingRegistersService extends Service implements PositionRequest.PositionRequestListener, TicketRequest.TicketRequestListener, TripRequest.TripRequestListener,
                                                                IncidenceRequest.IncidenceRequestListener, AuthenticationRequest.AuthenticationRequestListener,
                                                                GetConfigRequest.GetConfigRequestListener {

    /**
     * Passed with the record limit to every pending-records query.
     */
    public static final boolean LAST_PENDING_DAY_FIRST = true;
    /**
     * Upper bound per kind and per cycle, matching the 75-trip cap inside
     * TripRequest.buildPendingTripsJSON.
     */
    public static final int MAX_SEND_PENDING_RECORDS = 75;

    /**
     * Minimum gap between send cycles however often the timer fires; with a 30-second timer
     * period, only every other tick sends.
     */
    private static final long MIN_MS_SEND_DATA = 60000; //1min
    private static final long MIN_MS_CONFIG_SYNC = 21600000L; //6h
    /**
     * Created when the service is constructed, so posted runnables run on that thread rather than
     * on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private Timer pendingRegisterTimer = null;
    private ArrayList<Ticket> pendingTickets;
    private ArrayList<Position> pendingPositions;
    private ArrayList<Incidence> pendingIncidences;
    private ArrayList<Trip> pendingTrips;
    /**
     * True while a re-authentication request is queued; parseError checks it so the same cycle's
     * 412 errors queue only one request.
     */
    private boolean refreshingToken = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate()
    {
        if (pendingRegisterTimer != null) {
            pendingRegisterTimer.cancel();
        } else {
           pendingRegisterTimer = new Timer();
           // The preference is in minutes, so a value of 5 gives a period of 5 * 60 * 1000 =
           // 300000 ms; the long literals keep the product in long arithmetic. The first run
           // starts at once.
           pendingRegisterTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, PreferenceUtils.getPendingRegisterInterval(this) * 60L * 1000L);
        }
    }

    @Override
    public void onDestroy() {
        // Stops further ticks; work already posted to mHandler can still run.
        pendingRegisterTimer.cancel();
    }

    class TimeDisplayTimerTask extends TimerTask {

        /**
         * Both timestamps start at 0, so the first run both fetches configuration and sends data.
         */
        private long lastExecutionTime;
        private long lastConfigSyncTime;

        public void run()
        {
            if ((new Date().getTime() - lastConfigSyncTime) > MIN_MS_CONFIG_SYNC)
            {
                // The timestamp is set before posting, so ticks that arrive before the request
                // completes do not queue another configuration fetch.
                lastConfigSyncTime = new Date().getTime();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GetConfigRequest getConfig = new GetConfigRequest(PendingRegistersService.this, PendingRegistersService.this);
                        CustomRequestQueue.getInstance(PendingRegistersService.this).addToRequestQueue(getConfig);
                    }
                });
            }

            if (  (new Date().getTime() - lastExecutionTime) <  MIN_MS_SEND_DATA) //Intervalo sincronización de aplicación.
            {
                //Repeat minimum time to send.
                return;
            }

            // Set before the work is posted, so the one-minute gap is measured from when a cycle
            // was scheduled, not from when its requests finish.
            lastExecutionTime = new Date().getTime();

            mHandler.post(new Runnable() {
                public void run() {

                    boolean hasPendingRecords = false;
                    MySQLiteHelper database = ((FomentoApplication)getApplication()).getDatabase();

                    // Each kind replaces its field on every cycle; the success callbacks later
                    // read whatever list the most recent cycle stored there.
                    pendingTrips = database.getPendingTrips(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
                    if (pendingTrips != null && pendingTrips.size() > 0) {
                        hasPendingRecords = true;
                        TripRequest trip_request = new TripRequest(PendingRegistersService.this, pendingTrips, PendingRegistersService.this);
                        CustomRequestQueue.getInstance(PendingRegistersService.this).addToRequestQueue(trip_request);
                    }

                    pendingPositions = database.getPendingPositions(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
                    if (pendingPositions != null && pendingPositions.size() > 0) {
                        hasPendingRecords = true;
                        PositionRequest pos_request = new PositionRequest(PendingRegistersService.this, pendingPositions, PendingRegistersService.this);
                        CustomRequestQueue.getInstance(PendingRegistersService.this).addToRequestQueue(pos_request);
                    }

                    pendingTickets = database.getPendingTickets(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
                    if (pendingTickets != null && pendingTickets.size() > 0) {
                        hasPendingRecords = true;
                        TicketRequest ticket_request = new TicketRequest(PendingRegistersService.this, pendingTickets, PendingRegistersService.this);
                        CustomRequestQueue.getInstance(PendingRegistersService.this).addToRequestQueue(ticket_request);
                    }

                    pendingIncidences = database.getPendingIncidences(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
                    if (pendingIncidences != null && pendingIncidences.size() > 0) {
                        hasPendingRecords = true;
                        IncidenceRequest incidence_request = new IncidenceRequest(PendingRegistersService.this, pendingIncidences, PendingRegistersService.this);
                        CustomRequestQueue.getInstance(PendingRegistersService.this).addToRequestQueue(incidence_request);
                    }

                    // Runs after all four requests are built, so the trips, positions, tickets and
                    // incidences sent in this cycle are read before expired rows are removed.
                    database.removeExpiredRegisters();

                    boolean isTripStarted = PreferenceUtils.getBooleanPreference(PendingRegistersService.this, "isTripStarted");

                    // The service stops itself only when none of the four kinds had pending
                    // records and no trip is marked as started; otherwise the timer keeps running.
                    if (!hasPendingRecords && !isTripStarted)
                    {
                        pendingRegisterTimer.cancel();
                        stopSelf();
                    }
                }
            });
        }
    }


    @Override
    public void onPositionSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication)getApplication()).getDatabase();
        for(Position position : pendingPositions)
        {
            String position_id = String.valueOf(position.getPosId());
            if (response.okItems.contains(position_id))
                position.setPending(SynchronizableObject.NOT_PENDING);
            else if (response.errorItems.contains(position_id))
                position.setPending(SynchronizableObject.SENT_FAILED);

            database.updatePosition(position);
        }
    }

    @Override
    public void onGetConfigSuccess(ServerConfig serverConfig) {
        Date maxFechaValidezQrPrev = serverConfig.getExpiracionFormatosQrPrev();
        if (maxFechaValidezQrPrev != null)
        {
            PreferenceUtils.setDatePreference(getApplication(), "max_fecha_validez_qr_previo", maxFechaValidezQrPrev);
        }

        int tMinAppSync = serverConfig.gettSyncOff();
        if (tMinAppSync > 0)
        {
            PreferenceUtils.setIntPreference(getApplication(), "t_min_send_data", tMinAppSync);
        }

        int maxHoursEntregas = serverConfig.getMaxHorasEntregas();
        // The hours are stored as whole days by integer division: 72 hours gives "3", 50 gives
        // "2", and 24 or fewer leaves the stored value unchanged.
        if (maxHoursEntregas > 24)
        {
            PreferenceUtils.setStringPreference(getApplication(), "max_hours", String.valueOf(maxHoursEntregas / 24));
        }

        int maxDaySync = serverConfig.getMaxDiasSyncmanual();
        if (maxDaySync > 0)
        {
            PreferenceUtils.setStringPreference(getApplication(), "max_day_sync", String.valueOf(maxDaySync));
        }
    }

    @Override
    public void onGetConfigError(VolleyError error) {
        parseError(error);
    }

    @Override
    public void onPositionError(VolleyError error) {
        parseError(error);
    }

    @Override
    public void onTicketSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication)getApplication()).getDatabase();
        for(Ticket ticket : pendingTickets)
        {
            String ticket_id = String.valueOf(ticket.getTicketId());
            if (response.okItems.contains(ticket_id))
                ticket.setPending(SynchronizableObject.NOT_PENDING);
            else if (response.errorItems.contains(ticket_id))
                ticket.setPending(SynchronizableObject.SENT_FAILED);

            database.updateTicket(ticket);
        }
    }

    @Override
    public void onTicketError(VolleyError error) {
        parseError(error);
    }

    @Override
    public void onTripSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication)getApplication()).getDatabase();
        for(Trip trip : pendingTrips)
        {
            String trip_id = String.valueOf(trip.getTripId());
            if (response.okItems.contains(trip_id))
                trip.setPending(SynchronizableObject.NOT_PENDING);
            else if (response.errorItems.contains(trip_id))
                trip.setPending(SynchronizableObject.SENT_FAILED);

            database.updateTrip(trip);
        }
    }

    @Override
    public void onTripError(VolleyError error) {
        parseError(error);
    }

    @Override
    public void onIncidenceSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication)getApplication()).getDatabase();
        for(Incidence incidence : pendingIncidences)
        {
            String incidence_id = String.valueOf(incidence.getIncidenceId());
            if (response.okItems.contains(incidence_id))
                incidence.setPending(SynchronizableObject.NOT_PENDING);
            else if (response.errorItems.contains(incidence_id))
                incidence.setPending(SynchronizableObject.SENT_FAILED);

            database.updateIncidence(incidence);
        }
    }

    @Override
    public void onIncidenceError(VolleyError error) {
        parseError(error);
    }

    /**
     * Shared by every request's error callback. Only a 412 with a network response leads to
     * action; other errors leave the records as stored, since nothing updates them, and a later
     * cycle reads them again.
     */
    private void parseError(VolleyError error)
    {
        //Se ha caducado la sesión.
        if (error.networkResponse != null && error.networkResponse.statusCode == 412 && !refreshingToken)
        {
            try {
                String username = PreferenceUtils.getStringPreference(this, "username");
                String password = PreferenceUtils.getStringPreference(this, "password");

                AuthenticationRequest authRequest = new AuthenticationRequest(this, username,password,this);
                CustomRequestQueue.getInstance(this).addToRequestQueue(authRequest);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Set after queuing, so further 412 errors are ignored until one of the authentication
            // callbacks clears the flag.
            refreshingToken = true;
        }
    }

    @Override
    public void onAuthenticationSuccess(Object response) {
        // Clears the flag so a later expired session can trigger another refresh; the failed
        // batches are not resent here but wait for the next timer cycle.
        JsonParserUtils.parseRefreshResponse(this, (JSONObject)response);
        refreshingToken = false;
    }

    @Override
    public void onAuthenticationError(VolleyError error) {
        // The flag is cleared for any failure, so a later 412 can try again.
        refreshingToken = false;

        if (error.networkResponse != null) {
            // A 401 on re-authentication marks the user as logged out and opens the login screen
            // with the close_session action.
            if (error.networkResponse.statusCode == 401) {
                PreferenceUtils.setBooleanPreference(getApplicationContext(), "isLogged", false);

                Intent intent = new Intent(this, LoginActivity.class);
                intent.setAction("close_session");
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
