/*
 * Exposes camera and microphone permission status to the JavaScript side through a Capacitor
 * plugin. checkPermissions and permissionsCallback both read each permission through the
 * overridden getPermissionState and resolve an object whose values are lowercase state names such
 * as "granted", "prompt" or "denied". requestPermissions resolves at once when both permissions
 * are already held; otherwise it asks the bridge for both aliases, and the answer arrives later
 * through permissionsCallback.
 */
package com.mimevik.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases declared here are the names requestPermissionForAliases takes, and each maps to one
 * Android permission string.
 */
@CapacitorPlugin(
    name = "AndroidPermissions",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class AndroidPermissions extends Plugin {

    // Reports state without prompting; the enum name is lowercased, so GRANTED becomes "granted".
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        PermissionState camPermissionState = getPermissionState(Manifest.permission.CAMERA);
        PermissionState micPermissionState = getPermissionState(Manifest.permission.RECORD_AUDIO);
        
        ret.put("camera", camPermissionState == null ? "prompt" : camPermissionState.name().toLowerCase());
        ret.put("microphone", micPermissionState == null ? "prompt" : micPermissionState.name().toLowerCase());
        
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Checked directly against the package manager rather than through getPermissionState, so
        // only a real grant of both permissions skips the request.
        boolean hasCam = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean hasMic = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        
        if (hasCam && hasMic) {
            JSObject ret = new JSObject();
            ret.put("camera", "granted");
            ret.put("microphone", "granted");
            call.resolve(ret);
            return;
        }

        // The callback string must match the name of the @PermissionCallback method below, because
        // Capacitor looks it up by name, so renaming either side breaks the flow; the call stays
        // pending until the system dialog returns.
        requestPermissionForAliases(new String[]{"camera", "microphone"}, call, "permissionsCallback");
    }

    // Runs after the user answers the system dialog and rereads both states, so the result
    // reflects what was actually granted rather than what was asked for.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        PermissionState camPermissionState = getPermissionState(Manifest.permission.CAMERA);
        PermissionState micPermissionState = getPermissionState(Manifest.permission.RECORD_AUDIO);
        
        ret.put("camera", camPermissionState == null ? "denied" : camPermissionState.name().toLowerCase());
        ret.put("microphone", micPermissionState == null ? "denied" : micPermissionState.name().toLowerCase());
        
        call.resolve(ret);
    }

    // Not granted but rationale due reads as PROMPT, and so does a never-requested permission (the
    // bridge records each refused request); otherwise DENIED.
    @Override
    public PermissionState getPermissionState(String permission) {
        // Without a context nothing can be checked, so the permission is reported as still
        // askable.
        if (getContext() == null) return PermissionState.PROMPT;
        int result = ContextCompat.checkSelfPermission(getContext(), permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return PermissionState.GRANTED;
        } else if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            return PermissionState.PROMPT;
        } else if (!getContext().getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE).contains(permission)) {
            return PermissionState.PROMPT;
        }
        return PermissionState.DENIED;
    }
}
