package com.fenbetia.spi.network;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import lib.core.util.logging.Logger;
import lib.core.util.broadcast.LocalBroadcaster;

import java.util.HashMap;
import java.util.Map;

/**
 * A JobService that does no work itself.
 *
 * It responds to onStartJob() and onStopJob() calls by sending ACTION_NETWORK_STARTED and
 * ACTION_NETWORK_STOPPED local broadcasts, and finishes a job when an ACTION_NETWORK_COMPLETED
 * local broadcast for it arrives.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkJobService extends JobService {

    /**
     * Registered in onCreate and unregistered in onDestroy, so completions are only received while
     * the service exists.
     */
    private final BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	NetworkJobService.this.onJobCompleted(intent);
        }
    };
	/**
	 * Keyed by job id. An entry exists from onStartJob until the job completes or is stopped, and
	 * only tracked jobs are passed to jobFinished.
	 */
	private final Map<Integer, JobParameters> runningJobs = new HashMap<Integer, JobParameters>();
	private Logger                            logger;

	/** 
	 * Handles the local completion broadcast and reports the job as finished to the JobScheduler.
	 */
	private void onJobCompleted(final Intent intent) {
		// A broadcast without the extra is looked up as id -1.
		final int jobId = intent.getIntExtra("jobId", -1);
		final JobParameters parameters = this.runningJobs.get(jobId);

		// Unknown ids only get logged. This includes a second completion, or a job the scheduler
		// already stopped, so jobFinished is never called twice for one job.
		if (parameters == null) {
			this.logger.warn("a non-existing job #%d completed", jobId);
			return;
		}
		
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("(%s) job #%d completed", JobExtras.describe(parameters.getExtras()), jobId);
		}
		
		// let the scheduler know the job has been done
		this.runningJobs.remove(jobId);
		// false: the scheduler is not asked to reschedule the job.
		this.jobFinished(parameters, false);
	}

	/**
	 * Sends the given action with the job id as a local broadcast.
	 */
	private void broadcastJobEvent(final String action, final int jobId) {
		// Listeners read the id from the "jobId" extra, the same key onJobCompleted expects.
		final Intent intent = new Intent(action);
		intent.putExtra("jobId", jobId);
		LocalBroadcaster.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		this.logger = Logger.getLogger(NetworkJobService.class);
		this.logger.debug("onCreate");

		// react to the completion of a job
		final IntentFilter filter = new IntentFilter("com.fenbetia.ACTION_NETWORK_COMPLETED");
		LocalBroadcaster.getInstance(this).registerReceiver(this.completionReceiver, filter);
	}

	@Override
	public void onDestroy() {
		this.logger.debug("onDestroy");
		LocalBroadcaster.getInstance(this).unregisterReceiver(this.completionReceiver);
	}
	
	/** 
	 * Called by the JobScheduler when the job starts.
	 */
	@Override
	public boolean onStartJob(final JobParameters parameters) {
		final int jobId = parameters.getJobId();

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("(%s) job #%d started", JobExtras.describe(parameters.getExtras()), jobId);
		}

		// announce that the network job has started
		if (!this.runningJobs.containsKey(jobId)) {
			// Only an untracked id is stored and announced. A repeated start keeps the first
			// parameters and sends no second STARTED broadcast.
			this.runningJobs.put(jobId, parameters);
			this.broadcastJobEvent("com.fenbetia.ACTION_NETWORK_STARTED", jobId);
		}

		// the job keeps running until the completion broadcast arrives
		return true;
	}
	
	/** 
	 * Called when the job is aborted by the JobScheduler at any point
	 */
	@Override
	public boolean onStopJob(final JobParameters parameters) {
		final int jobId = parameters.getJobId();

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("(%s) job #%d stopped", JobExtras.describe(parameters.getExtras()), jobId);
		}

		// announce that the network job has stopped
		if (this.runningJobs.containsKey(jobId)) {
			// Dropping the entry here turns a later completion broadcast for this id into a logged
			// no-op.
			this.runningJobs.remove(jobId);
			this.broadcastJobEvent("com.fenbetia.ACTION_NETWORK_STOPPED", jobId);
		}

		// false: a stopped job is not rescheduled.
		return false;
	}
	
}
