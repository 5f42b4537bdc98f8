/*
 * Starts the blocking service after a boot or an app update by queueing a one-shot job. onReceive
 * records boot markers in the common_settings preferences and calls scheduleStartJob, which queues
 * StartServiceJob under a fixed id. A job run starts and binds the service and keeps the binder
 * and the connection in two static fields. It then at once calls stopService to release them and
 * cancels its own id. Those static fields are the only state shared between runs, so a run that
 * finds netBlocker still set just calls stopService and ends.
 */
package jp.co.galsalia.PackeSave.Receiver;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import app.daldelin.DebugLog;
import app.ui.ErrorMessages;

import app.util.Text;

import jp.co.galsalia.PackeSave.Service.INetBlocker;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;

public class BootReceiver extends BroadcastReceiver
{
	/**
	 * Set only while a binding made by StartServiceJob is live; stopService clears it together
	 * with serviceConnection.
	 */
	public static INetBlocker netBlocker;
	public static ServiceConnection serviceConnection;
	
	@SuppressLint("SpecifyJobSchedulerIdRange")
	public static class StartServiceJob extends JobService
	{
		@Override
		public boolean onStartJob(JobParameters params)
		{
			if(netBlocker != null)
			{
				stopService();
				return(false);
			}
			NetBlockerService.startAndBind(this, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					// Stored first because stopService unbinds through serviceConnection and then
					// clears both fields.
					serviceConnection = this;
					netBlocker = INetBlocker.Stub.asInterface(service);
					stopService();
					// The run is ended by cancelling the job id, both here and on disconnect;
					// returning true below leaves the job open until then.
					JobScheduler jobScheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
					if(jobScheduler != null)
						jobScheduler.cancel(startServiceJobId);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					JobScheduler jobScheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
					if(jobScheduler != null)
						jobScheduler.cancel(startServiceJobId);
				}
			});
			return(true);
		}
		
		@Override
		public boolean onStopJob(JobParameters params)
		{
			return(false);
		}
		
		public final void stopService()
		{
			// The service gets command 200 with param 0, and is marked not started, only when
			// shouldStartOnScreenOff is false. The unbind below runs either way, and a
			// RemoteException is only logged.
			if(! VpnSessionManager.shouldStartOnScreenOff(this))
			{
				VpnSessionManager.setServiceStarted(this, false);
				if(netBlocker != null)
				{
					try
					{
						netBlocker.setPolicy(200, 0);
					}
					catch(RemoteException e)
					{
						DebugLog.log(true, this, ErrorMessages.formatErrorMessage("stopService(),Service communication error.\n", e));
					}
				}
			}
			if(serviceConnection != null)
			{
				unbindService(serviceConnection);
				serviceConnection = null;
			}
			netBlocker = null;
		}
	};
	/**
	 * Used both to schedule and to cancel; scheduling again with this id replaces a pending job.
	 */
	private static final int startServiceJobId = 1001;
	
	public static void scheduleStartJob(Context context, boolean onBoot)
	{
		if(onBoot)
		{
			SharedPreferences s = context.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = s.edit();
			e.putBoolean("_on_boot", true);
			e.apply();
		}
		JobScheduler jobScheduler = (JobScheduler)(context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
		if(jobScheduler != null)
		{
			ComponentName name = new ComponentName(context, StartServiceJob.class);
			// Waits at least 1 s; retries back off linearly from 30 s, for example 30 s, then 60
			// s, then 90 s.
			JobInfo jobInfo = new JobInfo.Builder(startServiceJobId, name)
					.setMinimumLatency(1000L)
					.setOverrideDeadline(0L)
					.setBackoffCriteria(30 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR)
					.build();
			jobScheduler.schedule(jobInfo);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if(action == null)
			return;
		switch(action)
		{
		case Intent.ACTION_BOOT_COMPLETED:
			{
				Context appContext = context.getApplicationContext();
				SharedPreferences s = appContext.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = s.edit();
				e.putBoolean("_rebooted", true);
				// On boot, _resume_time is dropped and _rebooted is set before the job is queued.
				e.remove("_resume_time");
				e.apply();
				scheduleStartJob(appContext, true);
			}
			break;
		case Intent.ACTION_MY_PACKAGE_REPLACED:
			{
				Context appContext = context.getApplicationContext();
				scheduleStartJob(appContext, false);
			}
			break;
		default:
			{
				DebugLog.log(true, this, Text.concat("onReceive unknown action=", action));
			}
			break;
		}
	}
}
