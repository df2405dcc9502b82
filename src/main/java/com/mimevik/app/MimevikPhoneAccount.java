package com.mimevik.app;

import android.content.ComponentName;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The self-managed Telecom account that MimevikConnectionService's calls are reported under.
 */
public final class MimevikPhoneAccount {
  private static final String ACCOUNT_ID = "mimevik";

  private MimevikPhoneAccount() {}

  public static PhoneAccountHandle handle(Context context) {
    return new PhoneAccountHandle(
        new ComponentName(context, MimevikConnectionService.class), ACCOUNT_ID);
  }

  /** Telecom refuses calls on an account it does not know, so this runs before a call is added. */
  static void register(Context context) {
    TelecomManager telecom = context.getSystemService(TelecomManager.class);
    if (telecom == null) return;
    telecom.registerPhoneAccount(
        PhoneAccount.builder(handle(context), "Mimevik")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .addSupportedUriScheme("mimevik")
            .build());
  }
}
