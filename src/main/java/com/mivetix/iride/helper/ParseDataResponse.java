package com.mivetix.iride.helper;

/**
 * Receives the travel time that ParseDataTask read from a directions response.
 */
public interface ParseDataResponse {

    /**
     * Called on the main thread; it is 0 when no leg's duration was read.
     */
    void processFinish(int minutes);
}
