/*
 * Holds a job open until the device reports any network event, then finishes it. onStartJob clears
 * stopRequested and builds the shared PassList and TotalTrafficStore the first time in a process.
 * It registers a receiver for shutdown and screen broadcasts once, and registers a network
 * callback whose every event calls finishJob. finishJob ends the run and removes the callback, and
 * onStopJob removes it when the system stops the job first, so at most one callback is registered
 * per instance.
 */
package jp.co.galsalia.PackeSave.Service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.daldelin.TotalTrafficStore;

import jp.co.galsalia.PackeSave.PassList;

public class BackgroundJobService extends JobService
{
	public static PassList core;
	public static TotalTrafficStore monitor;
	
	/**
	 * Static, so one flag covers every instance. When true, finishJob asks for no reschedule.
	 */
	public static boolean stopRequested;
	/** The receiver on the application context is registered once per process, as core is made. */
	public static boolean receiverRegistered;
	
	/**
	 * Reached from the first network callback of a run. It reschedules only while stopRequested is
	 * false, lets the traffic store save if a save is due and unregisters the callback.
	 */
	public static void finishJob(BackgroundJobService service, JobParameters jobParameters)
	{
		// Passing true asks JobScheduler to run the job again under its backoff policy.
		service.jobFinished(jobParameters, ! stopRequested);
		if(monitor != null)
			monitor.saveIfDue();
		if(true)
		{
			if(service.networkCallback != null)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)service.getSystemService(CONNECTIVITY_SERVICE);
				if(connectivityManager != null)
					connectivityManager.unregisterNetworkCallback(service.networkCallback);
				// Clearing the field makes later events from the same run skip the unregister, and
				// lets the next onStartJob register a new callback.
				service.networkCallback = null;
			}
		}
	}
	
	public ConnectivityManager.NetworkCallback networkCallback = null;
	
	@Override
	public boolean onStartJob(JobParameters jobParameters)
	{
		// Reset on every start, so a stop asked for in an earlier run does not suppress this run's
		// reschedule.
		stopRequested = false;
		// Created only when null, so later runs in the same process reuse the PassList and the
		// store, and the tether receiver is registered once.
		if(this.core == null)
			this.core = new PassList(this, 100, null, null, null);
		if(this.monitor == null)
		{
			this.monitor = new TotalTrafficStore(this);
			this.monitor.registerTetherReceiver();
		}
		IntentFilter intentFilter;
		if(true)
		{
			intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SHUTDOWN);
			// Two vendor quick-boot power-off actions are listed besides ACTION_SHUTDOWN.
			intentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
			intentFilter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF"); // HTC
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		}
		if(!receiverRegistered)
		{
			// Registered on the application context so it outlives this job instance.
			getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override public void onReceive(Context context, Intent intent) {}
			}, intentFilter);
			receiverRegistered = true;
		}
		// Registered for each run and unregistered by finishJob; its callbacks keep the
		// jobParameters of the run that registered them.
		if(this.networkCallback == null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			if(connectivityManager != null)
			{
				NetworkRequest networkRequest = new NetworkRequest.Builder().build();
				if(true)
				{
					this.networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							finishJob(BackgroundJobService.this, jobParameters);
						}
						
						@Override
						public void onLosing(Network network, int maxMsToLive) {
							finishJob(BackgroundJobService.this, jobParameters);
						}
						
						@Override
						public void onLost(Network network) {
							finishJob(BackgroundJobService.this, jobParameters);
						}
						
						@Override
						public void onUnavailable() {
							finishJob(BackgroundJobService.this, jobParameters);
						}
						
						@Override
						public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
							finishJob(BackgroundJobService.this, jobParameters);
						}
						
						@Override
						public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
							finishJob(BackgroundJobService.this, jobParameters);
						}
					};
					// registerNetworkCallback reports a network that already matches through
					// onAvailable, so a run can finish soon after it starts.
					connectivityManager.registerNetworkCallback(networkRequest, this.networkCallback);
				}
			}
		}
		
		// True keeps the job open until finishJob calls jobFinished.
		return(true); // まだ処理中
	}
	
	@Override
	public boolean onStopJob(JobParameters jobParameters)
	{
		if(true)
		{
			if(this.networkCallback != null)
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				if(connectivityManager != null)
					connectivityManager.unregisterNetworkCallback(this.networkCallback);
				this.networkCallback = null;
			}
		}
		// False means a job stopped by the system is not rescheduled from here.
		return(false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand is reached only by startService calls, not by job runs, which bind
		// instead.
		return(START_STICKY);
	}
}
