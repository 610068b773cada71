package com.prileza.host.capture;

/**
 * Why a capture gives no frame, as reported to the engine in place of the frame.
 */
public enum CaptureErrorCode {
	/**
	 * Each constant stands in for the frame it explains.
	 */
	MEDIA_PROJECTION_ACCESS_DENIED,
	SONY_WAIT_ACCESS_CONFIRM,
	SONY_ACCESS_DENIED
}
