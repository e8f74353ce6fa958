/*
 * Covers the start sweep, datapack rules, /reload and watcher-driven reloads on one host whose
 * config file is watched. The host is built unstarted so a poisoned zombie can join and the config
 * can change before start; the start sweep must then use the new rules. Order(1) runs the start
 * check first, and the broken-config test runs last so its unparsable file cannot reach the
 * others.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect;

import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.add;
import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Datapack rules and reloads, on a host that watches its config file. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReloadTest {

    private static TestHost host;
    private static LivingEntity joinedBeforeStart;

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost("{}");
        joinedBeforeStart = host.spawn("zombie", "poison");
        host.config("{'zombie': 'poison'}");
        host.server.start();
    }

    @Test
    @Order(1)
    void serverStartSweepsExistingEffects() {
        assertFalse(has(joinedBeforeStart, "poison"));
    }

    @Test
    void datapackRulesComeFromTheModsFolderWithoutSettingsOrUnderscoreFiles() throws Exception {
        // The file in a subfolder is read but its settings block is ignored, so anti_on false
        // turns nothing off; the underscore file is skipped.
        host.datapack("mobs/pig.json", "{'settings': {'anti_on': false}, 'pig': 'poison'}");
        host.datapack("_draft.json", "{'creeper': 'poison'}");
        host.reload();
        assertFalse(add(host.spawn("pig"), "poison"));
        assertTrue(add(host.spawn("creeper"), "poison"));
    }

    @Test
    void slashReloadRebuildsTheRulesOnTheNextTick() throws Exception {
        host.tick(1);
        LivingEntity skeleton = host.spawn("skeleton");
        add(skeleton, "weakness");
        host.datapack("skeleton.json", "{'skeleton': 'weakness'}");
        // /reload does not rebuild the rules at once; the effect is still present until the next
        // tick.
        host.server.runCommand("reload");
        assertTrue(has(skeleton, "weakness"));
        host.tick(1);
        assertFalse(has(skeleton, "weakness"));
    }

    @Test
    void editedConfigIsReloadedThroughTheWatcher() throws Exception {
        LivingEntity zombie = host.spawn("zombie");
        add(zombie, "slowness");
        host.config("{'rules': [{'entity': 'zombie', 'effects': ['poison', 'slowness']}]}");
        // The pause gives the watcher time to notice the write; the tick then applies the reload.
        Thread.sleep(1000);
        host.tick(1);
        assertFalse(has(zombie, "slowness"));
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void aBrokenConfigKeepsItsRulesWhileNewDatapackRulesLoad() throws Exception {
        host.config("{'zombie': ");
        host.datapack("zombie.json", "{'zombie': 'wither'}");
        host.server.runCommand("reload");
        host.tick(1);
        LivingEntity zombie = host.spawn("zombie");
        // Poison stays covered by the last good config while the new datapack file adds wither.
        assertFalse(add(zombie, "wither") || add(zombie, "poison"));
    }
}
