/*
 * Drives a reader attached through the headset jack. Each request method checks controllerState
 * and headset presence, then builds a SwipeAudioWorker. Firmware-version and format-id commands
 * run it synchronously; other commands run it on a separate thread. Results arrive as messages to
 * EventHandler on the main looper, which maps each SwipeState to a controller state and a listener
 * callback. HeadsetReceiver tracks plug, unplug and becoming-noisy broadcasts and stops recording
 * when the jack is pulled. controllerState gates every request and is set back to STATE_IDLE when
 * an operation ends or fails.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import biz.source_code.base64Coder.Base64Coder;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;

final class SwiperControllerImpl {
    /**
     * Written by the request methods, stopRecorder and EventHandler; startRecorder only proceeds
     * when it is STATE_WAITING_FOR_DEVICE.
     */
    private SwiperController.SwiperControllerState controllerState;
    private EventHandler eventHandler;
    /**
     * Static, so the listener passed to the most recently constructed instance receives callbacks
     * from every instance.
     */
    private static SwiperController.SwiperStateChangedListener listener;
    private Context context;
    private ModelConfig modelConfig;
    private boolean detectDeviceChange;
    /**
     * Last plug state seen, so repeated broadcasts with the same state are ignored.
     */
    private boolean wasPluggedIn;
    /**
     * Set by a becoming-noisy broadcast and cleared by the next headset-plug broadcast; while set,
     * isHeadsetReady reports false.
     */
    private boolean noisyAudio;
    private HeadsetReceiver headsetReceiver;
    private SwipeAudioWorker recorder;

    private Thread worker;
    /**
     * Delay passed to the worker for every command except ENABLE_SWIPE, which uses chargeUpTime.
     */
    private double ksnChargeUpTime;
    private double chargeUpTime;
    private double timeout;
    private boolean fskRequired;

    /**
     * Registers the headset receiver at once, so destroy is needed to unregister it.
     */
    public SwiperControllerImpl(Context context, SwiperController.SwiperStateChangedListener listener) {
        this.eventHandler = new EventHandler(this);
        this.modelConfig = new ModelConfig();
        this.detectDeviceChange = false;
        this.wasPluggedIn = false;
        this.noisyAudio = false;
        this.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
        this.context = context;
        SwiperControllerImpl.listener = listener;
        this.ksnChargeUpTime = 0.6D;
        this.chargeUpTime = 0.6D;
        this.timeout = 120.0D;
        this.fskRequired = true;
        this.registerHeadsetReceiver();
    }

    final double getKsnChargeUpTime() {
        return this.ksnChargeUpTime;
    }

    final void setKsnChargeUpTime(double ksnChargeUpTime) {
        this.ksnChargeUpTime = ksnChargeUpTime;
    }

    final double getChargeUpTime() {
        return this.chargeUpTime;
    }

    final void setChargeUpTime(double chargeUpTime) {
        this.chargeUpTime = chargeUpTime;
    }

    final double getTimeout() {
        return this.timeout;
    }

    final void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    final boolean isFskRequired() {
        return this.fskRequired;
    }

    final void setFskRequired(boolean fskRequired) {
        this.fskRequired = fskRequired;
    }

    /**
     * Only runs from STATE_IDLE. notifyWaitingForDevice sets STATE_WAITING_FOR_DEVICE first, which
     * startRecorder requires. The answer arrives later through onSwiperHere.
     */
    final void checkSwiperHere() {
        if (this.controllerState != SwiperController.SwiperControllerState.STATE_IDLE) {
            return;
        }
        this.notifyWaitingForDevice();
        if (!this.isHeadsetReady()) {
            this.notifyNoDevice();
            return;
        }
        this.startRecorder(ToneEncoder.CommandType.IS_SWIPER_HERE, "");
    }

    /**
     * Leaves the controller parked in STATE_WAITING_FOR_DEVICE, from which requestKsn and
     * requestEnableSwipe may start.
     */
    final void waitForDevice() {
        if (this.controllerState != SwiperController.SwiperControllerState.STATE_IDLE) {
            return;
        }
        this.notifyWaitingForDevice();
        if (!this.isHeadsetReady()) {
            this.notifyNoDevice();
            return;
        }
        this.controllerState = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
    }

    /**
     * Also accepted from STATE_WAITING_FOR_DEVICE, so it can follow waitForDevice.
     */
    final void requestKsn() {
        if (this.controllerState != SwiperController.SwiperControllerState.STATE_IDLE && this.controllerState != SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            return;
        }
        this.notifyWaitingForDevice();
        if (!this.isHeadsetReady()) {
            this.notifyNoDevice();
            return;
        }
        this.startRecorder(ToneEncoder.CommandType.GET_KSN, "");
    }

    final void requestEnableSwipe() {
        if (this.controllerState != SwiperController.SwiperControllerState.STATE_IDLE && this.controllerState != SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            return;
        }
        this.notifyWaitingForDevice();
        if (!this.isHeadsetReady()) {
            this.notifyNoDevice();
            return;
        }
        this.startRecorder(ToneEncoder.CommandType.ENABLE_SWIPE, "");

    }

    final void stop() {
        this.stopRecorder();
    }

    final SwiperController.SwiperControllerState getControllerState() {
        return this.controllerState;
    }

    /**
     * True only when the last headset-plug broadcast reports state 1 and microphone 1, meaning a
     * plug with a microphone, and no noisy event has arrived since.
     */
    final boolean isHeadsetReady() {
        if (this.noisyAudio) {
            return false;
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // sticky broadcast query: a null receiver returns the last headset state
            Intent intent = this.context.registerReceiver(null, filter);
            if (intent == null) {
                return false;
            } else {
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                return state == 1 && microphone == 1;
            }
        }
    }

    final boolean isDetectDeviceChange() {
        return this.detectDeviceChange;
    }

    /**
     * When switching on, records the current plug state, so only later changes produce plug or
     * unplug callbacks.
     */
    final void setDetectDeviceChange(boolean detectDeviceChange) {
        if(this.detectDeviceChange != detectDeviceChange && detectDeviceChange) {
            this.wasPluggedIn = this.isHeadsetReady();
        }
        this.detectDeviceChange = detectDeviceChange;
    }

    /**
     * IllegalArgumentException from unregisterReceiver is ignored, so destroy can run when the
     * receiver is not registered. stopRecorder then blocks until the worker thread ends.
     */
    final void destroy() {
        if(this.headsetReceiver != null) {
            try {
                this.context.unregisterReceiver(this.headsetReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            this.headsetReceiver = null;
        }
        this.stopRecorder();
        System.gc();
    }

    private void registerHeadsetReceiver() {
        if(this.headsetReceiver == null) {
            this.headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.context.registerReceiver(this.headsetReceiver, filter);
        }
    }

    /**
     * Unlike the other requests, it gives no waiting or no-device callback and just returns "". It
     * sets the waiting state itself and runs the worker on the calling thread, blocking until the
     * version string is available.
     */
    final String fetchFirmwareVersion() {
        String response = "";
        if (this.controllerState != SwiperController.SwiperControllerState.STATE_IDLE) {
            return response;
        } else if (!this.isHeadsetReady()) {
            return response;
        }
        this.controllerState = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
        return this.startRecorder(ToneEncoder.CommandType.GET_FIRMWARE_VERSION, "");
    }

    /**
     * A fid that parses to 1 yields "$01$" followed by the raw swipeData. Otherwise fid is padded
     * to two digits and swipeData is hex-decoded and Base64-encoded. Example: fid "2", prependData
     * "AB", swipeData "0102" gives bytes 0x01 0x02, then "$02AB$AQI=". Null inputs become "". An
     * empty or non-numeric fid makes parseInt throw, and any exception returns "".
     */
    static String formatSwipeData(String fid, String swipeData, String prependData) {
        if (fid == null) {
            fid = "";
        }

        if (swipeData == null) {
            swipeData = "";
        }

        if (prependData == null) {
            prependData = "";
        }

        try {
            if (Integer.parseInt(fid) == 1) {
                StringBuilder builder = new StringBuilder("$01$");
                builder.append(swipeData);
                return builder.toString();
            } else {
                String formattedFid = (new DecimalFormat("00")).format(Integer.parseInt(fid));
                byte[] dataBytes = hexToBytes(swipeData);
                final char[] encoded = Base64Coder.encode(dataBytes);
                StringBuilder sb = new StringBuilder();
                sb.append("$").append(formattedFid).append(prependData).append("$");
                sb.append(new String(encoded));
                return sb.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high nibble first: "0A1f" gives {0x0A, 0x1F}. With
     * an odd length, charAt(i + 1) throws on the last pair, and formatSwipeData turns that into
     * "".
     */
    private static byte[] hexToBytes(final String hexString) {
        final int len = hexString.length();
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Returns false when no ModelConfig is present.
     */
    final boolean loadDeviceSettings(String config) {
        return this.modelConfig != null ? this.modelConfig.loadConfig(config) : false;
    }

    /**
     * Proceeds only in STATE_WAITING_FOR_DEVICE, which callers set beforehand; in any other state
     * it returns "". The receiver is registered again here in case destroy removed it. Synchronous
     * commands return the worker's reply; threaded ones return "" and report through EventHandler.
     */
    private String startRecorder(ToneEncoder.CommandType commandType, String prependData) {
        this.registerHeadsetReceiver();
        if (this.controllerState == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            String response = "";
            if (this.modelConfig == null) {
                this.modelConfig = new ModelConfig();
            }

            double delay = 0.0D;
            // ENABLE_SWIPE uses chargeUpTime; every other command uses ksnChargeUpTime.
            if (commandType == ToneEncoder.CommandType.ENABLE_SWIPE) {
                delay = this.chargeUpTime;
            } else {
                delay = this.ksnChargeUpTime;
            }

            this.recorder = new SwipeAudioWorker(this.context, this.eventHandler, commandType, this.fskRequired, delay, this.timeout, prependData, this.modelConfig);
            if (this.recorder == null) {
                this.notifyError("Failed to start recorder.");
                return "";
            } else {
                // Set before the worker starts, so further requests, which need the idle or
                // waiting state, are refused while it runs.
                this.controllerState = SwiperController.SwiperControllerState.STATE_RECORDING;
                if (commandType == ToneEncoder.CommandType.GET_FIRMWARE_VERSION) {
                    this.recorder.execute();
                    return this.recorder.getFirmwareVersion();
                } else if (commandType == ToneEncoder.CommandType.SET_FORMAT_ID) {
                    this.recorder.execute();
                    return this.recorder.getFormatIdAck();
                } else {
                    // Kept in worker so stopRecorder can wait for the thread to end.
                    this.worker = new Thread(this.recorder);
                    this.worker.start();
                    return response;
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Interrupts the worker, then joins its thread before marking the controller idle. When called
     * from the receiver, the join blocks the thread that delivers broadcasts. If the join is
     * interrupted, the state is still set to idle.
     */
    private void stopRecorder() {
        if (this.recorder != null) {
            this.recorder.interrupt();
        }

        try {
            if (this.worker != null && this.worker.isAlive()) {
                this.worker.join();
            }
        } catch (InterruptedException ignored) {
        }

        this.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
    }

    /**
     * Sets the waiting state before the callback; startRecorder later depends on it.
     */
    private void notifyWaitingForDevice() {
        this.controllerState = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;

        if (listener != null) {
            listener.onWaitingForDevice();
        }
    }

    private void notifyNoDevice() {
        this.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
        if (listener != null) {
            listener.onNoDeviceDetected();
        }

    }

    private void notifyError(String msg) {
        this.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
        if (listener != null) {
            listener.onError(msg);
        }

    }

    /**
     * A becoming-noisy broadcast stops recording. A plug broadcast counts as plugged only with a
     * microphone; it is ignored when the plug state is unchanged, and otherwise reports plugging
     * or reports unplugging and stops the recorder. Example: two unplug broadcasts in a row stop
     * the recorder once.
     */
    final class HeadsetReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                noisyAudio = true;
                stopRecorder();

            }
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                noisyAudio = false;
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                boolean plugged = state == 1 && microphone == 1;
                if(wasPluggedIn == plugged) {
                    return;
                }

                wasPluggedIn = plugged;
                if(wasPluggedIn) {
                    // Plug and unplug callbacks fire only after setDetectDeviceChange(true);
                    // unplugging still stops the recorder either way.
                    if(detectDeviceChange && listener != null) {
                        listener.onDevicePlugged();
                    }

                    return;
                }

                if(detectDeviceChange && listener != null) {
                    listener.onDeviceUnplugged();
                }



                stopRecorder();
            }

        }
    }

    /**
     * Holds the controller weakly, so pending messages do not keep it alive; messages that arrive
     * after it is collected are dropped. Listener callbacks run on the main thread.
     */
    static final class EventHandler extends Handler {
        private WeakReference<SwiperControllerImpl> controllerRef;

        EventHandler(SwiperControllerImpl controller) {
            super(Looper.getMainLooper());
            this.controllerRef = new WeakReference<>(controller);
        }

        public final void handleMessage(Message msg) {
            SwiperControllerImpl controller = this.controllerRef.get();
            if (controller == null) {
                return;
            }
            // Only messages with what == 2 carry worker results. arg1 is an index into
            // SwipeState.values(), so the enum order must match what the worker sends.
            if (msg.what != 2) {
                return;
            }

            SwipeAudioWorker.SwipeState swipeState = SwipeAudioWorker.SwipeState.values()[msg.arg1];
            switch(swipeState) {
                // Reverts to idle and passes msg.obj, expected to be a String, to onError.
                case FAIL_TO_START:
                case ERROR:
                    controller.notifyError((String) msg.obj);
                    break;
                case INTERRUPTED:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onInterrupted();
                    }

                    return;
                case TIMEOUT:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onTimeout();
                    }
                    return;
                case NO_DEVICES_DETECTED:
                    controller.notifyNoDevice();
                    return;
                // No listener callback here; these results are returned directly by startRecorder.
                case NO_FIRMWARE_VERSION_DETECTED:
                case SET_FID_FAILED:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    return;
                case NO_KSN_DETECTED:
                    controller.notifyError("Failed to get KSN");
                    return;
                case NO_SWIPER_DETECTED:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onSwiperHere(false);
                    }
                    return;
                // RECORDING_CARD and CARD_SWIPE_DETECTED are progress events: they leave
                // controllerState at STATE_RECORDING.
                case RECORDING_CARD:
                    if(listener != null) {
                        listener.onWaitingForCardSwipe();
                    }
                    break;
                case CARD_SWIPE_DETECTED:
                    if(listener != null) {
                        listener.onCardSwipeDetected();
                    }
                    break;
                case SWIPER_OUTPUT_DETECTED:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onSwiperHere(true);
                    }
                    return;
                case DECODE_FIRMWARE_VERSION_SUCCESS:
                case DECODE_SET_FID_ACK_SUCCESS:
                case DECODE_FIRMWARE_VERSION_FAIL:
                case DECODE_SET_FID_ACK_FAIL:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    return;
                case DECODE_KSN_SUCCESS:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onGetKsnCompleted((String)msg.obj);
                    }

                    return;
                case DECODE_CARD_SUCCESS:
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onDecodeCompleted((HashMap)msg.obj);
                    }
                    return;
                // msg.obj must be a HashMap holding a DecodeResult under "decoderResult".
                case DECODE_KSN_FAIL:
                case DECODE_CARD_FAIL:
                    final HashMap<String, Object> decodeData = (HashMap) msg.obj;
                    SwiperController.DecodeResult decodeResult = (SwiperController.DecodeResult)decodeData.get("decoderResult");
                    controller.controllerState = SwiperController.SwiperControllerState.STATE_IDLE;
                    if(listener != null) {
                        listener.onDecodeError(decodeResult);
                    }
                    return;
            }

        }
    }
}
