package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher, which no registry serves: what a {@link JobService} is told
 * about the job it runs.
 */
public class JobParameters {

    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
