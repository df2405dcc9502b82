/*
 * Exposes Android audio routing to JavaScript through four route ids, "earpiece", "speaker",
 * "bluetooth" and "wired", which getAvailableRoutes, determineActiveRoute and applyRoute all use.
 * load fetches the AudioManager and registers a receiver that sends an "audioRouteChanged" event
 * carrying the route read back by determineActiveRoute. A call audio session saves mode,
 * microphone mute, speakerphone and SCO flags on its first start, takes audio focus and switches
 * to MODE_IN_COMMUNICATION. Stop restores the saved values, releases focus and clears the
 * snapshot. On Android S and later, routing also goes through the communication-device API, next
 * to the older speakerphone and SCO flags; handleOnDestroy ends the session and unregisters the
 * receiver.
 */
package com.mimevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Plugin Capacitor for managing audio routing on Android
 * Permet de diriger l'audio vers écouteur, haut-parleur, Bluetooth ou casque filaire
 */
@CapacitorPlugin(name = "AudioRouting")
public class AudioRoutingPlugin extends Plugin {
    private static final String TAG = "AudioRoutingPlugin";
    
    /**
     * Set in load; the two session helpers check it for null, while the other methods use it
     * directly.
     */
    private AudioManager audioManager;
    private BroadcastReceiver audioDeviceReceiver;
    /**
     * Built on the first focus request on Android O and later, then kept so
     * abandonAudioFocusIfNeeded can hand back the same request object.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Snapshot taken when a session starts; null means there is none, and stop then uses
     * MODE_NORMAL for mode, turns SCO off, and leaves speaker and mute untouched.
     */
    private Integer previousMode = null;
    private Boolean previousMicrophoneMute = null;
    private Boolean previousSpeakerphoneOn = null;
    private Boolean previousBluetoothScoOn = null;
    /**
     * True only when the last focus request returned GRANTED; it skips repeat requests and guards
     * the abandon call.
     */
    private boolean hasAudioFocus = false;
    /**
     * True from the first start until stop; while true, further starts keep the existing snapshot.
     */
    private boolean inCallAudioSession = false;
    
    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        registerAudioDeviceReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // Ends any session before the receiver goes, so the saved audio state is put back even if
        // JavaScript never called stop.
        stopCallAudioSessionInternal();
        unregisterAudioDeviceReceiver();
    }

    @PluginMethod
    public void startCallAudioSession(PluginCall call) {
        // Trimmed, with blank turned into null, which the session start treats like "default".
        String routeId = normalizeRouteId(call.getString("routeId"));

        try {
            startCallAudioSessionInternal(routeId);

            JSObject result = new JSObject();
            result.put("success", true);
            // Reports the route as read back, not the one requested: a "wired" request with no
            // wired device present reads as "earpiece".
            result.put("routeId", determineActiveRoute());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start call audio session", e);
            // Covers the IllegalArgumentException for an unknown route and the
            // IllegalStateException when no AudioManager is available.
            call.reject("Failed to start call audio session", e);
        }
    }

    @PluginMethod
    public void stopCallAudioSession(PluginCall call) {
        try {
            stopCallAudioSessionInternal();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop call audio session", e);
            call.reject("Failed to stop call audio session", e);
        }
    }

    /**
     * Enumerate available audio routes
     */
    @PluginMethod
    public void getAvailableRoutes(PluginCall call) {
        try {
            JSArray routes = new JSArray();
            
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            
            // One flag per route id, so each id appears once even when several devices map to it;
            // a headset exposing both SCO and A2DP yields one "bluetooth" entry, named after
            // whichever device came first.
            boolean hasEarpiece = false;
            boolean hasSpeaker = false;
            boolean hasBluetooth = false;
            boolean hasWiredHeadset = false;
            
            // Route order follows the order in which AudioManager lists the devices; device types
            // outside the four groups are ignored.
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();

                if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && !hasEarpiece) {
                    JSObject route = new JSObject();
                    route.put("id", "earpiece");
                    route.put("name", "Earpiece");
                    route.put("type", "earpiece");
                    routes.put(route);
                    hasEarpiece = true;
                } else if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && !hasSpeaker) {
                    JSObject route = new JSObject();
                    route.put("id", "speaker");
                    route.put("name", "Speaker");
                    route.put("type", "speaker");
                    routes.put(route);
                    hasSpeaker = true;
                } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    if (!hasBluetooth) {
                        JSObject route = new JSObject();
                        route.put("id", "bluetooth");
                        // Falls back to the label "Bluetooth" when the device reports no product
                        // name.
                        String name = device.getProductName() != null
                            ? device.getProductName().toString()
                            : "Bluetooth";
                        route.put("name", name);
                        route.put("type", "bluetooth");
                        routes.put(route);
                        hasBluetooth = true;
                    }
                } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    if (!hasWiredHeadset) {
                        JSObject route = new JSObject();
                        route.put("id", "wired");
                        route.put("name", "Wired Headset");
                        route.put("type", "wired");
                        routes.put(route);
                        hasWiredHeadset = true;
                    }
                }
            }
            
            JSObject result = new JSObject();
            result.put("routes", routes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get available routes", e);
            call.reject("Failed to get available routes", e);
        }
    }
    
    /**
     * Return current active audio route
     */
    @PluginMethod
    public void getActiveRoute(PluginCall call) {
        try {
            String activeRoute = determineActiveRoute();
            
            JSObject result = new JSObject();
            result.put("routeId", activeRoute);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get active route", e);
            call.reject("Failed to get active route", e);
        }
    }

    @PluginMethod
    public void setActiveRoute(PluginCall call) {
        // Unlike startCallAudioSession, the id is not trimmed, so " speaker" reaches the default
        // branch of applyRoute and the call is rejected.
        String routeId = call.getString("routeId");

        if (routeId == null) {
            call.reject("routeId is required");
            return;
        }

        try {
            Log.i(TAG, "Setting audio route to: " + routeId);
            // Changes routing only; it takes no snapshot and requests no focus, which only
            // startCallAudioSession does.
            applyRoute(routeId);

            JSObject result = new JSObject();
            result.put("success", true);
            // Echoes the requested id instead of reading the route back as startCallAudioSession
            // does.
            result.put("routeId", routeId);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set audio route", e);
            call.reject("Failed to set audio route", e);
        }
    }
    
    /**
     * Checks in a fixed order: the SCO flag, then the speakerphone flag, then whether a wired
     * output exists, and otherwise earpiece. A Bluetooth A2DP device without SCO therefore reads
     * as "wired" or "earpiece".
     */
    private String determineActiveRoute() {
        if (audioManager.isBluetoothScoOn()) {
            return "bluetooth";
        }

        if (audioManager.isSpeakerphoneOn()) {
            return "speaker";
        }

        // Check if wired headset is connected
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return "wired";
            }
        }

        // Default to earpiece in-call audio on Android
        return "earpiece";
    }

    private void startCallAudioSessionInternal(String routeId) {
        if (audioManager == null) {
            throw new IllegalStateException("AudioManager unavailable");
        }

        // The state is captured only on the first start, so stop restores the values from before
        // any session began. The session is marked at once, so a start that throws on an unknown
        // route after switching mode keeps this snapshot for the next start and for stop.
        if (!inCallAudioSession) {
            previousMode = audioManager.getMode();
            previousMicrophoneMute = audioManager.isMicrophoneMute();
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            previousBluetoothScoOn = audioManager.isBluetoothScoOn();
            inCallAudioSession = true;
        }

        // Focus is requested before the mode switch; a refusal or exception is only logged, and
        // the session goes on without focus.
        requestAudioFocusIfNeeded();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Unmutes on every start; the snapshot keeps the earlier mute state for stop.
        audioManager.setMicrophoneMute(false);

        // Null or "default" clears any chosen communication device (a no-op below S) and leaves
        // the speaker and SCO flags as they were.
        if (routeId == null || "default".equals(routeId)) {
            clearCommunicationDevice();
        } else {
            applyRoute(routeId);
        }
    }

    private void stopCallAudioSessionInternal() {
        if (audioManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            clearCommunicationDevice();
        }

        // Each restore has its own try block, so one failing call does not skip the ones after it.
        try {
            // A null snapshot, as when stop runs without a start, is treated as SCO off.
            if (previousBluetoothScoOn != null && previousBluetoothScoOn) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to restore Bluetooth SCO state", error);
        }

        try {
            if (previousSpeakerphoneOn != null) {
                audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to restore speakerphone state", error);
        }

        try {
            if (previousMicrophoneMute != null) {
                audioManager.setMicrophoneMute(previousMicrophoneMute);
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to restore microphone mute state", error);
        }

        try {
            // Mode is restored after the routing flags; with no snapshot it falls back to
            // MODE_NORMAL.
            audioManager.setMode(previousMode != null ? previousMode : AudioManager.MODE_NORMAL);
        } catch (Exception error) {
            Log.w(TAG, "Failed to restore audio mode", error);
        }

        abandonAudioFocusIfNeeded();

        // Clearing the snapshot and the flag lets the next start capture fresh state.
        previousMode = null;
        previousMicrophoneMute = null;
        previousSpeakerphoneOn = null;
        previousBluetoothScoOn = null;
        inCallAudioSession = false;
    }

    /**
     * Every known route sets MODE_IN_COMMUNICATION first, since setActiveRoute can call this
     * outside a session.
     */
    private void applyRoute(String routeId) {
        switch (routeId) {
            case "earpiece":
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Below S, or when no matching device is listed, the helper returns false; the
                // result is ignored here and the speaker and SCO flags below still apply.
                setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                break;
            case "speaker":
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                break;
            case "bluetooth":
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                // On S and later it tries an SCO device, then a BLE headset; only when neither is
                // set does it fall back to the SCO flag and startBluetoothSco.
                if (!setBluetoothCommunicationDevice()) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
                break;
            case "wired":
                // Chooses no communication device; it only turns off the speakerphone and SCO.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                break;
            default:
                throw new IllegalArgumentException("Unknown route: " + routeId);
        }
    }

    private void requestAudioFocusIfNeeded() {
        try {
            if (hasAudioFocus) {
                return;
            }

            int focusResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest == null) {
                    // Voice-communication speech attributes with delayed gain refused, so the
                    // request cannot return the delayed result and is either granted or not.
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .setAcceptsDelayedFocusGain(false)
                        .build();
                }
                focusResult = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                // Before O, the request uses a null listener on the voice-call stream.
                focusResult = audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN
                );
            }

            // Any result other than GRANTED leaves the flag false, so the next start asks again.
            hasAudioFocus = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception error) {
            Log.w(TAG, "Failed to request audio focus", error);
        }
    }

    private void abandonAudioFocusIfNeeded() {
        try {
            if (!hasAudioFocus) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to abandon audio focus", error);
        } finally {
            // Reset in finally, so a failed abandon still lets the next session request focus.
            hasAudioFocus = false;
        }
    }

    private void clearCommunicationDevice() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to clear communication device", error);
        }
    }

    private String normalizeRouteId(String routeId) {
        if (routeId == null) {
            return null;
        }

        String normalized = routeId.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Returns true only when setCommunicationDevice accepts the first listed device of the given
     * type. It returns false below S, when no device matches, or on an exception.
     */
    private boolean setCommunicationDeviceByType(int deviceType) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return false;
            }

            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == deviceType) {
                    return audioManager.setCommunicationDevice(device);
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to set communication device", error);
        }

        return false;
    }

    private boolean setBluetoothCommunicationDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        // SCO is preferred; a BLE headset is tried only when no SCO device could be set.
        if (setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            return true;
        }

        return setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BLE_HEADSET);
    }
    
    private void registerAudioDeviceReceiver() {
        // Ignores what the broadcast says beyond logging its action and recomputes the route, so
        // every listed event sends the current route.
        audioDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "Audio device changed: " + action);
                
                // Notifier JavaScript du changement de périphérique et la route active
                try {
                    JSObject data = new JSObject();
                    data.put("activeRoute", determineActiveRoute());
                    notifyListeners("audioRouteChanged", data);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to notify route change", e);
                }
            }
        };
        
        // Listens for wired headset plug changes, SCO audio state updates and audio-becoming-noisy
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        
        getContext().registerReceiver(audioDeviceReceiver, filter);
    }
    
    private void unregisterAudioDeviceReceiver() {
        // The null check and the reset below turn a second call into a no-op.
        if (audioDeviceReceiver != null) {
            try {
                getContext().unregisterReceiver(audioDeviceReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unregister audio device receiver", e);
            }
            audioDeviceReceiver = null;
        }
    }
}
