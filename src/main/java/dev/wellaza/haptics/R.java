package dev.wellaza.haptics;

public final class R {
    private R() {
    }
}
