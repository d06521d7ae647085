/*
 * Periodically pushes locally stored trips, positions, tickets and incidences that are still
 * pending to the server, and records each item's outcome in the SQLite database. A Timer created
 * in onCreate fires at once and then every configured number of minutes. Each tick posts work to a
 * Handler: it first requests the server configuration, then loads up to 75 pending records of each
 * kind and enqueues one request per non-empty kind. Success callbacks match the returned ids
 * against the lists held in the pending fields. Error callbacks go through parseError, which may
 * start one token refresh. The service stops itself after three send rounds, when nothing is
 * pending and no trip is started, or when the refresh is rejected with 401.
 */
package es.ralrenor.sirde.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.NetworkResponse;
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

public class PendingSynchronizedManualService extends Service implements PositionRequest.PositionRequestListener,
																		 TicketRequest.TicketRequestListener, TripRequest.TripRequestListener, IncidenceRequest.IncidenceRequestListener, AuthenticationRequest.AuthenticationRequestListener, GetConfigRequest.GetConfigRequestListener {

    /**
     * Passed to every pending-record query on each tick, together with MAX_SEND_PENDING_RECORDS,
     * which caps each of the four batches at 75 rows, so one round sends at most 300 records.
     */
    public static final boolean LAST_PENDING_DAY_FIRST = true;
    public static final int MAX_SEND_PENDING_RECORDS = 75;

	
	private Timer pendingRegisterTimer= null;
	/**
	 * Static, so the count of send rounds carries across service instances; it is reset to 0 only
	 * when the stopping tick cancels the timer.
	 */
	private static int nExecutions = 0;
	
	/**
	 * Overwritten on every tick with the newest batch; the success callbacks mark the list held
	 * here when the response arrives, so a response is matched against the batch loaded by the
	 * most recent tick.
	 */
	private ArrayList<Position> pendingPositions;
	private ArrayList<Ticket> pendingTickets;
	private ArrayList<Trip> pendingTrips;
    private ArrayList<Incidence> pendingIncidences;
	
	/**
	 * Created on the thread that runs onCreate, so work posted from the Timer thread runs back on
	 * that thread and the shared fields are touched from one thread.
	 */
	private final Handler mHandler = new Handler();

    /**
     * Set while an AuthenticationRequest is in flight, so that several 412 failures from the batch
     * requests of one round start only one refresh; both authentication callbacks clear it.
     */
    private boolean refreshingToken = false;
	
	@Override
	public void onCreate() {
		
		if (pendingRegisterTimer != null) {
			pendingRegisterTimer.cancel();
		} else {
			pendingRegisterTimer = new Timer();
			// The first run has no delay; the interval preference is taken as minutes, so a value
			// of 5 gives a period of 5 * 60 * 1000 = 300000 ms.
			pendingRegisterTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(pendingRegisterTimer), 0,
					PreferenceUtils.getPendingRegisterInterval(this)*60L*1000L);
			
		}
	}

	@Override
	public void onDestroy() {
		pendingRegisterTimer.cancel();
	}

    /**
     * Copies server limits into preferences and skips each value that is null or not positive, so
     * a partial config leaves earlier settings in place.
     */
    @Override
    public void onGetConfigSuccess(ServerConfig serverConfig) {
        Date maxPrevDate = serverConfig.getExpiracionFormatosQrPrev();
        if (maxPrevDate != null) {
            PreferenceUtils.setDatePreference(getApplication(), "max_fecha_validez_qr_previo",
                    maxPrevDate);
        }
        if (serverConfig.gettSyncOff() > 0) {
            PreferenceUtils.setIntPreference(getApplication(), "t_min_send_data",
                    serverConfig.gettSyncOff());
        }
        // Only values above 24 are stored, divided by 24 and saved as a string; 24 or less leaves
        // max_hours unchanged.
        if (serverConfig.getMaxHorasEntregas() > 24) {
            PreferenceUtils.setStringPreference(getApplication(), "max_hours",
                    String.valueOf(serverConfig.getMaxHorasEntregas() / 24));
        }
        if (serverConfig.getMaxDiasSyncmanual() > 0) {
            PreferenceUtils.setStringPreference(getApplication(), "max_day_sync",
                    String.valueOf(serverConfig.getMaxDiasSyncmanual()));
        }
    }

    @Override
    public void onGetConfigError(VolleyError volleyError) {

        parseError(volleyError);
    }

    /**
     * Matches each sent position by its id as a string against okItems; any id not listed there is
     * marked SENT_FAILED, whether or not it appears in errorItems, and every position is written
     * back.
     */
    @Override
	public void onPositionSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication) getApplication()).getDatabase();
		for (Position position : pendingPositions) {
            String value = String.valueOf(position.getPosId());
            if (response.okItems.contains(value)) {
                position.setPending(SynchronizableObject.NOT_PENDING);
            } else {
                position.setPending(SynchronizableObject.SENT_FAILED);
            }
            database.updatePosition(position);
		}
	}

    @Override
    public void onPositionError(VolleyError volleyError) {

        parseError(volleyError);
    }

    /**
     * An id found in neither okItems nor errorItems keeps its current pending state, but the
     * ticket is still rewritten to the database.
     */
    @Override
	public void onTicketSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication) getApplication()).getDatabase();
		for (Ticket ticket : pendingTickets) {
            String value = String.valueOf(ticket.getTicketId());
            if (response.okItems.contains(value)) {
                ticket.setPending(SynchronizableObject.NOT_PENDING);
            } else if (response.errorItems.contains(value)){
                ticket.setPending(SynchronizableObject.SENT_FAILED);
            }
			database.updateTicket(ticket);
		}
	}

    @Override
    public void onTicketError(VolleyError volleyError) {

        parseError(volleyError);
    }

    /**
     * Same matching as for tickets: an id in neither list keeps its state.
     */
    @Override
	public void onTripSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication) getApplication()).getDatabase();
		for (Trip trip : pendingTrips) {
            String value = String.valueOf(trip.getTripId());
            if (response.okItems.contains(value)) {
                trip.setPending(SynchronizableObject.NOT_PENDING);
            } else if (response.errorItems.contains(value)) {
                trip.setPending(SynchronizableObject.SENT_FAILED);
            }
			database.updateTrip(trip);
		}
	}

    @Override
    public void onTripError(VolleyError volleyError) {

        parseError(volleyError);
    }

    /**
     * Same matching as for tickets and trips.
     */
    @Override
	public void onIncidenceSuccess(ApiItemsResponse response) {
        MySQLiteHelper database = ((FomentoApplication) getApplication()).getDatabase();
        for (Incidence incidence : pendingIncidences) {
            String value = String.valueOf(incidence.getIncidenceId());
            if (response.okItems.contains(value)) {
                incidence.setPending(SynchronizableObject.NOT_PENDING);
            } else if (response.errorItems.contains(value)) {
                incidence.setPending(SynchronizableObject.SENT_FAILED);
            }
            database.updateIncidence(incidence);
		}
	}

    @Override
    public void onIncidenceError(VolleyError volleyError) {

        parseError(volleyError);
    }

    /**
     * Stores the refreshed credentials from the JSON reply and lets a later 412 start another
     * refresh.
     */
    @Override
    public void onAuthenticationSuccess(Object response) {

        JsonParserUtils.parseRefreshResponse(this, (JSONObject) response);
        refreshingToken = false;
    }

    @Override
    public void onAuthenticationError(VolleyError volleyError) {

        refreshingToken = false;

        // Only a 401 ends the session; any other refresh failure just clears the flag, so the next
        // 412 tries the refresh again.
        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
            //Se ha cumplido el tiempo de expiracion del token, se debe iniciar sesion de nuevo.
            //Dejamos de sincronizar
            PreferenceUtils.setBooleanPreference(getApplicationContext(), "isLogged",
                    false);

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction("close_session");
            // A service has no activity task of its own, so the login screen must be started in a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // Stopping here prevents further rounds from sending with a rejected token.
            pendingRegisterTimer.cancel();
            stopSelf();
        }
    }

    /**
     * Only a 412 that carries a network response, with no refresh already running, starts a
     * refresh; every other error is ignored, so the records keep their stored state and the next
     * round's queries can pick them up again.
     */
    private void parseError(VolleyError error) {

        //Error de autorización
        if (error.networkResponse != null && error.networkResponse.statusCode == 412 && !refreshingToken) {
            //El token autorizado para poder usar la app a expirado, lo refrescamos
            try {

                AuthenticationRequest request =  new AuthenticationRequest(this, this);
                CustomRequestQueue.getInstance(this).addToRequestQueue(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            refreshingToken = true;
        }
    }
	
	/**
	 * Each tick runs on the Timer thread and only posts two runnables to mHandler, so the config
	 * request and then the send round run in that order on the handler's thread.
	 */
	class TimeDisplayTimerTask extends TimerTask {
		
		/**
		 * With nExecutions starting at 0, the first three ticks each send a round and raise the
		 * count to 1, 2 and 3; the fourth tick finds 3 >= 3 and stops the service.
		 */
		private int maxExecutions = 3;
		private Timer mTimer;
		
		public TimeDisplayTimerTask(Timer timer) {
			
			mTimer = timer;
		}

		@Override
		public void run() {
			// run on the handler's thread
            mHandler.post(new Runnable() {

                // Posted on every tick, including the one that stops the service, so the stored
                // limits are refreshed each round.
                @Override
                public void run() {
                    //Recuperamos la config para actualizar los tiempos y hs maximas para sincronizar
                    GetConfigRequest request = new GetConfigRequest(PendingSynchronizedManualService.this,
                            PendingSynchronizedManualService.this);
                    CustomRequestQueue.getInstance(PendingSynchronizedManualService.this).addToRequestQueue(request);
                }
            });
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (nExecutions >= maxExecutions) {
						mTimer.cancel();
                        nExecutions = 0;
						// mTimer is the same Timer as pendingRegisterTimer, so cancelling it ends
						// the run.
						stopSelf();
					} else {

                        // Stays false only when all four queries return null or empty lists.
                        boolean isPending = false;
						nExecutions++;
						
						MySQLiteHelper database = ((FomentoApplication) getApplication()).getDatabase();
						
                        pendingTrips = database.getPendingTripsSendManualMaxDaysSync(MAX_SEND_PENDING_RECORDS,  LAST_PENDING_DAY_FIRST);
						if (pendingTrips != null && pendingTrips.size() > 0) {

                            isPending = true;
							TripRequest request = new TripRequest(PendingSynchronizedManualService.this, pendingTrips, PendingSynchronizedManualService.this);
							CustomRequestQueue.getInstance(PendingSynchronizedManualService.this).addToRequestQueue(request);
						}

                        pendingPositions = database.getPositionsPendingMaxDaysSync(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
						if (pendingPositions != null && pendingPositions.size() > 0) {

                            isPending = true;
							PositionRequest request = new PositionRequest(PendingSynchronizedManualService.this, pendingPositions, PendingSynchronizedManualService.this);
							CustomRequestQueue.getInstance(PendingSynchronizedManualService.this).addToRequestQueue(request);
						}

                        pendingTickets = database.getPendingTicketsSendManualMaxDaysSync(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
						if (pendingTickets != null && pendingTickets.size() > 0) {

                            isPending = true;
							TicketRequest request = new TicketRequest(PendingSynchronizedManualService.this, pendingTickets, PendingSynchronizedManualService.this);
							CustomRequestQueue.getInstance(PendingSynchronizedManualService.this).addToRequestQueue(request);
						}

                        pendingIncidences = database.getIncidencesPendingMaxDaySync(MAX_SEND_PENDING_RECORDS, LAST_PENDING_DAY_FIRST);
						if (pendingIncidences != null && pendingIncidences.size() > 0) {

                            isPending = true;
							IncidenceRequest request = new IncidenceRequest(PendingSynchronizedManualService.this, pendingIncidences, PendingSynchronizedManualService.this);
							CustomRequestQueue.getInstance(PendingSynchronizedManualService.this).addToRequestQueue(request);
						}
						
						database.removeExpiredRegisters();

						boolean isTripStarted = PreferenceUtils.getBooleanPreference(PendingSynchronizedManualService.this, "isTripStarted");

						// An active trip keeps the service running even with nothing to send,
						// because positions keep being recorded while it lasts; otherwise the
						// first idle round stops it before the three-round limit.
						if (!isPending && !isTripStarted) {

                            pendingRegisterTimer.cancel();
                            stopSelf();
						}
						
					}
				}
			});
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding returns no interface.
		return null;
	}

}
