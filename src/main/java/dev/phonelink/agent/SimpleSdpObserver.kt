package dev.phonelink.agent

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Adapts SdpObserver to optional lambdas; failures are only logged and neither callback runs on
 * them, so callers waiting on success get no signal.
 */
class SimpleSdpObserver(
    private val onCreateSuccessCallback: ((SessionDescription) -> Unit)? = null,
    private val onSetSuccessCallback: (() -> Unit)? = null,
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        onCreateSuccessCallback?.invoke(description)
    }

    override fun onSetSuccess() {
        onSetSuccessCallback?.invoke()
    }

    override fun onCreateFailure(error: String) {
        Log.e("PhoneLinkSdp", "create failed: $error")
    }

    override fun onSetFailure(error: String) {
        Log.e("PhoneLinkSdp", "set failed: $error")
    }
}
