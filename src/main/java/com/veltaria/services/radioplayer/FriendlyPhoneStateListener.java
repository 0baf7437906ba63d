/*
 * Turns telephony call-state changes into two callbacks: one for idle, and one for ringing or an
 * active call. startListening subscribes this object to call-state updates from the
 * TelephonyManager, and stopListening unsubscribes it. Between those two calls, onCallStateChanged
 * forwards each change to the IListener that is set. It does nothing when no listener is set.
 */
package com.veltaria.services.radioplayer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veltaria.MainApplication;

public class FriendlyPhoneStateListener extends PhoneStateListener {

    public interface IListener {
        void onPhoneCallIdle();
        void onPhoneCallRinging();
    }

    private IListener listener;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (listener != null) {
                    listener.onPhoneCallIdle();
                }
                break;
            // An off-hook state, meaning an answered or outgoing call, is reported the same way as
            // ringing. A listener that pauses audio on ringing therefore also pauses for calls
            // placed from the device.
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                if (listener != null) {
                    listener.onPhoneCallRinging();
                }
                break;
        }
    }

    /**
     * The TelephonyManager is looked up through the application instance on every call.
     * startListening and stopListening are meant to be paired, and finalize also runs
     * stopListening.
     */
    public void startListening() {
        TelephonyManager telephonyManager = (TelephonyManager)MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListening() {
        TelephonyManager telephonyManager = (TelephonyManager)MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * If the object is collected while still subscribed, this unsubscribes it from telephony. The
     * listener is cleared first, so no callback reaches it during teardown.
     */
    @Override
    protected void finalize() throws Throwable {
        listener = null;
        stopListening();
        super.finalize();
    }
}
