/*
 * Pure decision helpers for stop requests. A stop starts the service when it is alive and is
 * otherwise marked pending; a pending stop applies only when it matches the active session.
 */
package com.mimevik.app;

public final class ForegroundServiceStopDispatch {
  private ForegroundServiceStopDispatch() {}

  public enum Action {
    START_SERVICE,
    MARK_PENDING
  }

  public static Action resolve(boolean serviceAlive) {
    return serviceAlive ? Action.START_SERVICE : Action.MARK_PENDING;
  }

  public static boolean shouldStopForRequest(
      boolean requestMatchesActiveSession
  ) {
    return requestMatchesActiveSession;
  }

  public static boolean shouldApplyPendingStop(
      boolean pendingStop,
      boolean pendingMatchesActiveSession
  ) {
    return pendingStop && pendingMatchesActiveSession;
  }
}
