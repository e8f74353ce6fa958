/*
 * Checks each effect job on one started host with the file watcher off: refusing covered effects
 * as they are added, healing, removal at tick end or on join, canceling attacks on carriers, the
 * periodic sweep, the on and off switches and the timed config check. Every test rewrites the
 * whole config and reloads at once, so it runs under its own rules in any order. add returns false
 * when an effect is refused.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect;

import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.add;
import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The effect jobs on a host whose config leaves the file watcher off. */
class AntiEffectJobsTest {

    private static TestHost host;

    @BeforeAll
    static void start() throws IOException {
        host = TestHost.started("{'settings': {'watch_config_file': false}}");
    }

    /**
     * Both fragments are pasted after the watcher setting and must begin with a comma: load(",
     * 'block_effect': false", ", 'zombie': 'poison'") writes {'settings': {'watch_config_file':
     * false, 'block_effect': false}, 'zombie': 'poison'}.
     */
    private static AntiEffectRules.Rules load(String settings, String rules) throws IOException {
        host.config("{'settings': {'watch_config_file': false" + settings + "}" + rules + "}");
        return host.reload();
    }

    private static LivingEntity named(String type, String name) {
        LivingEntity entity = host.spawn(type);
        entity.setCustomName(Component.literal(name));
        return entity;
    }

    @Test
    void configRulesInEveryFormKeepTheirEffectsOff() throws IOException {
        load("", ", 'entity.zombie': 'minecraft:poison', 'pig': '*', '#minecraft:skeletons': 'wither',"
                + " 'tag.skeletons': 'slowness', 'name.Bob': 'weakness', 'rules': ["
                + "{'entity': ['creeper', 'zombie'], 'effects': ['slowness']},"
                + "{'name': 'Ann', 'tag': 'skeletons', 'effects': 'poison'},"
                + "{'entity': 'creeper', 'effects': 'wither', 'nbt': {'Tags': ['boss']}}]");
        LivingEntity zombie = host.spawn("zombie");
        LivingEntity skeleton = host.spawn("skeleton");
        LivingEntity creeper = host.spawn("creeper");
        // Only this creeper carries the boss tag that the NBT rule's Tags list asks for, so it
        // alone refuses wither.
        LivingEntity boss = host.spawn("creeper");
        boss.addTag("boss");
        host.tick(1);
        assertFalse(add(boss, "wither"));
        assertFalse(add(zombie, "poison") || add(zombie, "slowness") || add(host.spawn("pig"), "weakness"));
        // Poison comes from the rule with both name Ann and tag skeletons: each selector makes a
        // rule of its own, so the tag alone covers an unnamed skeleton.
        assertFalse(add(skeleton, "wither") || add(skeleton, "slowness") || add(skeleton, "poison"));
        assertFalse(add(creeper, "slowness") || add(named("creeper", "Bob"), "weakness")
                || add(named("creeper", "Ann"), "poison"));
        assertTrue(add(zombie, "wither") && add(creeper, "weakness") && add(creeper, "poison") && add(creeper, "wither"));
    }

    @Test
    void blockedEffectIsRefusedAndHealsWhenTheRuleHeals() throws IOException {
        load("", ", 'rules': [{'entity': 'zombie', 'effects': 'poison'},"
                + " {'entity': 'creeper', 'effects': 'poison', 'heal': false}]");
        LivingEntity zombie = host.spawn("zombie");
        LivingEntity creeper = host.spawn("creeper");
        assertTrue(zombie.attack(5) && creeper.attack(5));
        // Both took 5 of 20 health; refusing poison heals the zombie back to 20, but heal false
        // leaves the creeper at 15.
        assertFalse(add(zombie, "poison") || add(creeper, "poison"));
        assertEquals(20, zombie.health());
        assertEquals(15, creeper.health());
    }

    @Test
    void withBlockEffectOffTheEffectIsRemovedAtTheEndOfTheTick() throws IOException {
        load(", 'block_effect': false", ", 'zombie': 'poison'");
        LivingEntity zombie = host.spawn("zombie");
        zombie.attack(5);
        // With block_effect off the effect is accepted and stays until the tick ends; then it goes
        // and the default heal restores the 5 damage.
        assertTrue(add(zombie, "poison") && has(zombie, "poison"));
        host.tick(1);
        assertFalse(has(zombie, "poison"));
        assertEquals(20, zombie.health());
    }

    @Test
    void joiningEntityLosesCoveredEffectsUnlessRemoveExistingIsOff() throws IOException {
        load("", ", 'zombie': 'poison'");
        // Carried effects are added before joining, as for an entity loaded from disk; only the
        // covered poison is stripped on join.
        LivingEntity zombie = host.spawn("zombie", "poison", "slowness");
        assertFalse(has(zombie, "poison"));
        assertTrue(has(zombie, "slowness"));
        load(", 'remove_existing': false", ", 'zombie': 'poison'");
        assertTrue(has(host.spawn("zombie", "poison"), "poison"));
    }

    @Test
    void attackOnACarrierIsCanceledOnceAndTheEffectRemoved() throws IOException {
        load(", 'block_effect': false", ", 'zombie': 'poison',"
                + " 'rules': [{'entity': 'creeper', 'effects': 'poison', 'cancel_damage': false}]");
        LivingEntity zombie = host.spawn("zombie");
        LivingEntity creeper = host.spawn("creeper");
        add(zombie, "poison");
        add(creeper, "poison");
        // The zombie's rule keeps the default cancel_damage, so the first hit is refused and its
        // poison removed, and the second lands (20 to 15). The creeper's rule sets cancel_damage
        // false, so its hit lands and the poison stays.
        assertFalse(zombie.attack(5));
        assertFalse(has(zombie, "poison"));
        assertTrue(zombie.attack(5) && creeper.attack(5));
        assertEquals(15, zombie.health());
        assertTrue(has(creeper, "poison"));
        host.tick(1);
    }

    @Test
    void periodicSweepRemovesEffectsThatRulesCameToCover() throws IOException {
        load("", ", 'name.Boss': 'poison'");
        LivingEntity unswept = host.spawn("zombie");
        add(unswept, "poison");
        unswept.setCustomName(Component.literal("Boss"));
        // Without a sweep interval, a name given after the effect was added leaves the effect in
        // place through five ticks.
        host.tick(5);
        assertTrue(has(unswept, "poison"));
        load(", 'sweep_interval_ticks': 5", ", 'name.Boss': 'poison'");
        LivingEntity zombie = host.spawn("zombie");
        add(zombie, "poison");
        zombie.setCustomName(Component.literal("Boss"));
        // With sweep_interval_ticks at 5, the sweep within five ticks sees the new name and
        // removes the poison.
        host.tick(5);
        assertFalse(has(zombie, "poison"));
    }

    @Test
    void antiOnOffDisablesAllAndNbtMatchingOffDropsNbtRules() throws IOException {
        load(", 'anti_on': false", ", 'zombie': 'poison'");
        LivingEntity zombie = host.spawn("zombie", "poison");
        // anti_on false turns every job off: poison survives the join, a new dose is accepted and
        // the attack lands.
        assertTrue(has(zombie, "poison") && add(zombie, "poison") && zombie.attack(5));
        AntiEffectRules.Rules rules = load(", 'nbt_matching': false", ", 'rules': ["
                + "{'entity': 'zombie', 'effects': 'poison', 'nbt': {'Health': 20}}, {'entity': 'pig', 'effects': 'poison'}]");
        // With nbt_matching off the zombie rule, which has an NBT condition, is dropped, leaving
        // only the pig rule.
        assertEquals(1, rules.ruleCount());
        assertTrue(add(host.spawn("zombie"), "poison"));
    }

    @Test
    void changedConfigIsReloadedByTheTwentyTickCheckAndABrokenOneKeepsTheRules() throws IOException {
        host.config("{'zombie': 'poison'}");
        host.reload();
        LivingEntity zombie = host.spawn("zombie");
        add(zombie, "slowness");
        host.config("{'zombie': 'slowness'}");
        // A stamp of its own, as two writes in one clock step can share one.
        Files.setLastModifiedTime(host.dir.resolve("config/ash_of_sin/custom_entity_anti_effect.json"), FileTime.fromMillis(0));
        // Twenty ticks let the timed check see the changed stamp and reload, after which the sweep
        // takes slowness off the zombie.
        host.tick(20);
        assertFalse(has(zombie, "slowness"));
        host.config("{'zombie': ");
        // The broken file fails to parse, and the rules from the last good one, zombie slowness,
        // stay in force.
        assertEquals(1, host.reload().ruleCount());
        assertFalse(add(host.spawn("zombie"), "slowness"));
    }
}
