package dev.wellaza.share;

public final class R {
    private R() {
    }
}
