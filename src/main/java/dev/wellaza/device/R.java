package dev.wellaza.device;

public final class R {
  private R() {}
}
