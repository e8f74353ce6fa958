// Small working replacement for the library mod's DebugLogger (see STANDIN.md); output goes to SLF4J,
// which also fills the {} placeholders.
package com.miteza.ash_of_sin_lib.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebugLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("ash_of_sin_lib");
    private static final List<BooleanSupplier> ENABLED = new CopyOnWriteArrayList<>();

    private DebugLogger() {
    }

    public static void addEnabledSupplier(BooleanSupplier enabled) {
        ENABLED.add(enabled);
    }

    /** Logged only while an added supplier says true. */
    public static void info(String message, Object... args) {
        if (ENABLED.stream().anyMatch(BooleanSupplier::getAsBoolean)) {
            LOGGER.info(message, args);
        }
    }

    public static void infoAlways(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Throwable error) {
        LOGGER.error(message, error);
    }
}
