/*
 * Releases the owner's virtual display and reader when the projection stops; the projection
 * reference itself stays set.
 */
package com.prileza.host;

import android.media.projection.MediaProjection;

final class ProjectionStopCallback extends MediaProjection.Callback {
	final MediaProjectionCapture owner;
	ProjectionStopCallback(MediaProjectionCapture owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onStop() {
		super.onStop();
		owner.releaseDisplay();
	}
}
