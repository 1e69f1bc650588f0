/*
 * Polls the state of one ride in a background thread and relays each result to a single registered
 * listener, as a service that can be both started and bound. onStartCommand reads the token and
 * ride id from the "SerDisp" preferences, cancels any previous worker and starts a new
 * WorkerDispatch. The worker makes one CtrDispatch request, and the CtrDispatch callbacks keep
 * re-requesting after a sleep until a final status or an error calls stopSelf. Results go from the
 * worker's listener to the service's private onDispatch and then to the listener set through
 * addListener, which clients reach through ServiceBinder.getService.
 */
package br.com.telletec.taxion.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.util.ArrayList;
import java.util.List;

public class SerDispatch extends Service {

	private final String TAG = "SerDispatch";
	/**
	 * Holds at most one worker, because the only add follows clearThread, which empties the list.
	 */
	private List<WorkerDispatch> work;
	/**
	 * Holds at most one listener, because addListener clears the list before adding.
	 */
	private List<IneDispatchServer> dispListeners = new ArrayList<IneDispatchServer>();
	private final IBinder mBinder = new ServiceBinder();
	private boolean running = false;
	private String token;
	/**
	 * Read again from preferences on every start; when null, the worker first asks for the last
	 * order instead of a specific ride.
	 */
	private String corridaId;

	public boolean isRunning() {
		return running;
	}

	public SerDispatch() {
		super();
		work = new ArrayList<WorkerDispatch>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		Log.i(TAG, "onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		SharedPreferences p = getSharedPreferences("SerDisp", MODE_PRIVATE);
		token = p.getString("token", null);
		corridaId = p.getString("corridaId", null);
		// The old worker must be cancelled first so its callbacks return early and only the new
		// worker feeds the listeners.
		clearThread();
		WorkerDispatch workDisp = new WorkerDispatch(getApplicationContext(),
				token, corridaId);
		work.add(workDisp);
		// Must follow the add, since it attaches to the last element of work.
		workListeners();
		work.get(work.size() - 1).start();
		return super.onStartCommand(intent, flags, startId);
	}

	private void workListeners() {
		// Forwards worker events to the service's own listener list, so a client can replace its
		// listener without touching the worker.
		work.get(work.size() - 1).addListener(new IneDispatchServer() {

			@Override
			public void onDispatch(ClsRide ride) {
				SerDispatch.this.onDispatch(ride);
			}

			@Override
			public void onGetLastOSMessage(String message, boolean closeActivity) {
				SerDispatch.this.onGetLastOSMessage(message, closeActivity);
			}
		});
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		clearThread();
		running = false;
		super.onDestroy();
	}

	/**
	 * cancel only sets flags; a callback that arrives afterwards returns at its ative check.
	 */
	private void clearThread() {
		for (WorkerDispatch worker : work) {
			worker.cancel();
		}
		work.clear();
	}

	private void onDispatch(ClsRide ride) {
		for (IneDispatchServer listener : dispListeners) {
			listener.onDispatch(ride);
		}
	}

	private void onGetLastOSMessage(String message, boolean closeActivity) {
		for (IneDispatchServer listener : dispListeners) {
			listener.onGetLastOSMessage(message, closeActivity);
		}
	}

	public void addListener(IneDispatchServer listener) {
		dispListeners.clear();
		dispListeners.add(listener);
	}

	class WorkerDispatch extends Thread {
		// >>>>>>>>>>>>>> members
		private CtrDispatch ctrDisp;
		private boolean ative = true;
		private String corridaId;
		/**
		 * Status from the previous poll, used to detect a change into "T".
		 */
		private String status;
		private List<IneDispatchServer> dispListeners = new ArrayList<IneDispatchServer>();

		// <<<<<<<<<<<<<< members

		public WorkerDispatch(Context ctx, String token, String corridaId) {
			super("WorkerDispatch-" + corridaId);
			this.corridaId = corridaId;
			ctrDisp = new CtrDispatch(ctx);
			ctrDisp.setToken(token);
			dispListeners();
		}

		/**
		 * Makes only the first request; every later request is made from inside the CtrDispatch
		 * callbacks below.
		 */
		public void run() {
			if (corridaId != null)
				ctrDisp.getInfoDispatch(-1, corridaId, false);
			else
				ctrDisp.getLastOS(-1, false);
		}

		public void cancel() {
			ctrDisp.setCancelCommand(true);
			ative = false;
		}

		// >>>>>>>>>>>>>> events
		private void dispListeners() {
			// Only onGetInfoDispatch and onGetLastOS act; the other callbacks do nothing.
			ctrDisp.addListener(new IneDispatch() {

				@Override
				public void onSetCancelDispatch(TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onGetTaxiPost(String corridaId) {

				}

				@Override
				public void onGetInfoDispatch(TypeRespInfoDispatch tipoResp,
						String corridaID) {
					Log.i(TAG, "onGetInfoDispatch: " + corridaID + "|"
							+ tipoResp);
					if (!ative) {
						return;
					}
					switch (tipoResp) {
					case SUCCESS:
						ClsRide ride = ctrDisp.getRide(corridaID);

						onDispatch(ride);

						// Broadcasts only when the status changes into "T". For example, previous
						// "A" and now "T" sends it; on the first poll status is null, so nothing
						// is sent, and "T" followed by "T" sends nothing.
						if (ride != null && ride.getFlgStatus().equals("T")
								&& status != null && !status.equals("T")) {
							Intent intent = new Intent("ALERT_DISPATCH");
							sendBroadcast(intent);
						}

						if (ride != null
								&& (ride.getFlgStatus().equals("P")
										|| ride.getFlgStatus().equals("Q")
										|| ride.getFlgStatus().equals("C") || ride.getFlgStatus()
										.equals("Z"))){
							// stopSelf leads to onDestroy, which cancels this worker through
							// clearThread.
							stopSelf();
						} else {
							try {
								// A null ride, "A" or "T" waits 5 s before the next poll; any
								// other status waits 10 s.
								if (ride != null
										&& !ride.getFlgStatus().equals("A")
										&& !ride.getFlgStatus().equals("T"))
									Thread.sleep(10000);
								else
									Thread.sleep(5000);

								// Starts the next poll from inside this callback; any exception
								// from the sleep or the request is ignored, and then this callback
								// issues no further request.
								ctrDisp.getInfoDispatch(-1, corridaID, false);
							} catch (Exception e) {
							}
						}

						// A null ride is stored as "", which is neither null nor "T", so a later
						// "T" still triggers the alert.
						status = ride == null ? "" : ride.getFlgStatus();

						break;
					case SESSION_EXPIRED:
					case OS_NOT_FOUND:
						stopSelf();
						break;
					default:
						stopSelf();
						break;
					}

				}

				@Override
				public void onGetInfoLastDispatch(TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onSetDispatchStatusRenew(
						TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onSetDispatchTripulado(TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onGetLastOS(TypeRespInfoDispatch tipoResp,
						String corridaID, String message) {
					Log.i(TAG, "onGetLastOS: " + corridaID + "|" + tipoResp);
					if (!ative) {
						return;
					}
					// SUCCESS goes on to request info for the returned ride id. SESSION_EXPIRED
					// and OS_NOT_FOUND pass the message with closeActivity true, other results
					// pass false, and every non-success result stops the service.
					switch (tipoResp) {
					case SUCCESS:
						ctrDisp.getInfoDispatch(-1, corridaID, false);
						break;
					case SESSION_EXPIRED:
						if (message != null)
							onGetLastOSMessage(message, true);
						stopSelf();
						break;
					case OS_NOT_FOUND:
						if (message != null)
							onGetLastOSMessage(message, true);
						stopSelf();
						break;
					default:
						if (message != null)
							onGetLastOSMessage(message, false);
						stopSelf();
						break;
					}
				}

				@Override
				public void onGetLastCorrida(TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onGetListBusinessName(
						TypeRespInfoDispatch tipoResp, Object result) {

				}

				@Override
				public void onGetBusinessName(TypeRespInfoDispatch tipoResp,
						String name) {

				}

				@Override
				public void onSetRemoveDispatch(TypeRespInfoDispatch tipoResp) {

				}

				@Override
				public void onGetVtrsPerimeter(TypeRespInfoDispatch tipoResp,
						List<ClsMarkerTaxi> makers) {

				}
			});
		}

		// <<<<<<<<<<<<<< events

		private void onDispatch(ClsRide ride) {
			for (IneDispatchServer listener : dispListeners) {
				listener.onDispatch(ride);
			}
		}

		private void onGetLastOSMessage(String message, boolean closeActivity) {
			for (IneDispatchServer listener : dispListeners) {
				listener.onGetLastOSMessage(message, closeActivity);
			}
		}

		public void addListener(IneDispatchServer listener) {
			dispListeners.clear();
			dispListeners.add(listener);
		}
	}

	public interface IneDispatchServer {
		/**
		 * Evento de retorno de consulta dos dados regularmente ou por demanda
		 * 
		 * @param ride
		 *            Objeto com informações do taxi e dados da corrida
		 */
		void onDispatch(ClsRide ride);

		void onGetLastOSMessage(String message, boolean closeActivity);
	}

	/**
	 * getService has package access, so only classes in this package can reach the service
	 * instance through the binder.
	 */
	public class ServiceBinder extends Binder {
		/**
		 * Retorna a instancia do servico
		 * 
		 * @return
		 */
		SerDispatch getService() {
			return SerDispatch.this;
		}
	}
}
