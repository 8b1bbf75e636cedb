/*
 * Accepts jobs but does no work: false from onStartJob marks the job finished at once, and false
 * from onStopJob asks for no retry.
 */
package de.dormelio.nichtraucher.tools;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class NoOpJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters job) {
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}
}
