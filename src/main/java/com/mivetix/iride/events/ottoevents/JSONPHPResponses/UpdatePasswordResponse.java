package com.mivetix.iride.events.ottoevents.JSONPHPResponses;

/**
 * Result of a password change request: whether the server accepted the new password.
 */
public class UpdatePasswordResponse {

    /**
     * False for any rejection; the reason is not carried here.
     */
    private boolean successfulUpdate;

    public UpdatePasswordResponse(boolean successfulUpdate) {
        this.successfulUpdate = successfulUpdate;
    }

    public boolean isSuccessfulUpdate() {
        return successfulUpdate;
    }
}
