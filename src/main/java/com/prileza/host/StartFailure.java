package com.prileza.host;

import android.content.Context;

import com.netop.host.v10.R;

/**
 * Why a start of the host failed; describe gives the text shown to the user, message the text for
 * the log where it says more than that.
 */
enum StartFailure {
    FAILURE_NEIGHBOR_HOST(R.string.start_failure_neighbor_host, null),
    FAILURE_RCBRIDGE(R.string.start_failure_rcbridge, null),
    SETUP_PROJECTION(R.string.start_failure_projection, null),
    /**
     * message is null where the user text says enough, so callers logging it must allow for null.
     */
    FAILURE_APP_INIT(R.string.start_failure_app_init, "AppHost initialize failed"),
    FAILURE_CONFIG_LOAD(R.string.start_failure_config_load, "loadConfiguration failed"),
    FAILURE_OPEN_THREAD(R.string.start_failure_open_thread, "openThread failed");

    private final int textId;
    final String message;

    StartFailure(int textId, String message) {
        this.textId = textId;
        this.message = message;
    }

    /**
     * Only the user text is localised; message stays as written.
     */
    String describe(Context context) {
        return context.getString(textId);
    }
}
