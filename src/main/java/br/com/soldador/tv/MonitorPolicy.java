/*
 * Maps a monitor mode string to two flags; null or unknown modes count as "always".
 */
package br.com.soldador.tv;

final class MonitorPolicy {

    private MonitorPolicy() {
    }

    static String normalize(String mode) {
        return "off".equals(mode) || "enabled".equals(mode) || "always".equals(mode)
                ? mode
                : "always";
    }

    static boolean enabled(String mode) {
        return !"off".equals(normalize(mode));
    }

    /**
     * Only "always" reopens; "enabled" stays enabled without reopening.
     */
    static boolean reopen(String mode) {
        return "always".equals(normalize(mode));
    }
}
