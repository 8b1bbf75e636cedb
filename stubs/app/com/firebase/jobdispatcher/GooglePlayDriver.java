package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Firebase JobDispatcher, which no registry serves: the driver for Google Play's
 * scheduler, a host service. It runs a job at once by starting the job's service with the tag.
 */
public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        Intent intent = new Intent(context, job.service);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        context.startService(intent);
    }
}
