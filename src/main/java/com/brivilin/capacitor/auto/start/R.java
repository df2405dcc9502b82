package com.brivilin.capacitor.auto.start;

public final class R {
  private R() {}
}
