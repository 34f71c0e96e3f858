package app.diagnostics;

import app.platform.PlatformInfo;

public final class DebugInfo {
    /**
     * Returns null when PlatformInfo cannot be loaded at runtime.
     */
    public static String describe() {
        try {
            return PlatformInfo.current.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
