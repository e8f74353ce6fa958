/*
 * Checks the files a first start writes and the TOML Debug switch. logsBlockedPoison swaps
 * System.err for a buffer while a zombie refuses poison, restores it in a finally block, and
 * reports whether the blocked-poison info line was printed, which happens only once Debug is true
 * and the mod is loaded again.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void firstStartWritesTheJsonConfigFromTheTemplateAndTheTomlFile() throws Exception {
        // Passing null writes no config, so loading the mod creates the JSON file, byte for byte
        // the bundled template.
        Path dir = new TestHost(null).dir.resolve("config/ash_of_sin");
        assertArrayEquals(getClass().getResourceAsStream("/ash_of_sin_custom_entity_anti_effect/default_config.json")
                .readAllBytes(), Files.readAllBytes(dir.resolve("custom_entity_anti_effect.json")));
        assertTrue(Files.readString(dir.resolve("custom_entity_anti_effect-common.toml"))
                .matches("(?s)\\s*\\[\"Custom Entity Anti Effect\"].*\n\\s*Debug = false\\s*"));
    }

    @Test
    void debugInTheTomlFileSwitchesTheModsInfoLines() throws Exception {
        TestHost host = TestHost.started("{'zombie': 'poison'}");
        assertFalse(logsBlockedPoison(host));
        Files.writeString(host.dir.resolve("config/ash_of_sin/custom_entity_anti_effect-common.toml"),
                "[\"Custom Entity Anti Effect\"]\nDebug = true\n");
        Example.load(host.dir);
        assertTrue(logsBlockedPoison(host));
    }

    private static boolean logsBlockedPoison(TestHost host) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertFalse(TestHost.add(host.spawn("zombie"), "poison"));
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8).contains("minecraft:poison @ Zombie");
    }
}
