package de.dormelio.nichtraucher.tools;

/** Told on the main thread when a {@link NetworkRequest} has finished; it then reads the request's fields. */
public interface NetworkCallback {
    /**
     * Only the latest execute() of a request reports; a cancelled run never does.
     */
    void onRequestFinished();
}
