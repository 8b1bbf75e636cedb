package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher, which no registry serves: the scheduler that a
 * {@link FirebaseJobDispatcher} hands its jobs to.
 */
public interface Driver {

    void schedule(Job job);
}
