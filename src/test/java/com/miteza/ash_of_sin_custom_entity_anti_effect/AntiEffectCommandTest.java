/*
 * Runs the ashofsin ceae command through a dispatcher on one started host whose config blocks
 * poison for zombies, with the file watcher off. Each run makes a fresh source at the given
 * permission level and clears the shared FEEDBACK list, so assertions see only the last command's
 * messages. Files written by one test stay for the rest, so tests that check counts write their
 * own config or reload first.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect;

import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.add;
import static com.miteza.ash_of_sin_custom_entity_anti_effect.TestHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AntiEffectCommandTest {

    private static final List<String> FEEDBACK = new ArrayList<>();
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.started("{'settings': {'watch_config_file': false}, 'zombie': 'poison'}");
    }

    private static CommandSourceStack source(int level) {
        FEEDBACK.clear();
        return new CommandSourceStack(host.server, level, FEEDBACK::add);
    }

    /**
     * The dispatcher throws CommandSyntaxException when a word names no child or the source fails
     * a node's requirement.
     */
    private static int run(int level, String line) throws CommandSyntaxException {
        return host.server.dispatcher().execute(line, source(level));
    }

    @Test
    void bareCommandShowsTheUsage() throws Exception {
        assertEquals(0, run(4, "ashofsin ceae"));
        assertEquals(List.of("Usage: /ashofsin ceae <reload|info>"), FEEDBACK);
    }

    @Test
    void reloadRebuildsFromDiskAndSweeps() throws Exception {
        LivingEntity pig = host.spawn("pig");
        add(pig, "slowness");
        host.config("{'settings': {'watch_config_file': false}, 'pig': 'slowness',"
                + " 'rules': [{'entity': 'zombie', 'effects': 'wither', 'nbt': {'Health': 20}}]}");
        host.datapack("creeper.json", "{'creeper': 'poison'}");
        // Three rules come back: the pig shorthand and the zombie rule with NBT from the config,
        // and the creeper from the datapack. The pig's slowness, added before, is gone because
        // reload sweeps entities already in the world.
        assertEquals(3, run(4, "ashofsin ceae reload"));
        assertEquals(List.of("Anti-effect rules reloaded: 3 rules (1 with NBT), 配置 2/2 条，数据包 1/1 条"), FEEDBACK);
        assertFalse(has(pig, "slowness"));
    }

    @Test
    void infoShowsTheRulesInForceWithoutReloading() throws Exception {
        int count = run(4, "ashofsin ceae reload");
        host.config("{'settings': {'anti_on': false, 'watch_config_file': false}}");
        // Info reports the rules from the last reload, not the file just written with anti_on
        // false; only after the next reload does it say off.
        assertEquals(count, run(4, "ashofsin ceae info"));
        assertTrue(FEEDBACK.get(0).startsWith("Anti-effect is on: " + count + " rules"), FEEDBACK.get(0));
        run(4, "ashofsin ceae reload");
        run(4, "ashofsin ceae info");
        assertTrue(FEEDBACK.get(0).startsWith("Anti-effect is off: "), FEEDBACK.get(0));
    }

    @Test
    void sourceBelowLevelFourGetsOnlyTheUsage() throws Exception {
        assertEquals(0, run(2, "ashofsin ceae"));
        // At level 2 the bare command still answers, but reload and info refuse the source, so the
        // dispatcher throws.
        assertThrows(CommandSyntaxException.class, () -> run(2, "ashofsin ceae reload"));
        assertThrows(CommandSyntaxException.class, () -> run(2, "ashofsin ceae info"));
    }

    @Test
    void ceaeJoinsAnAshofsinRootThatAnotherModuleRegistered() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        dispatcher.register(Commands.m_82127_("ashofsin").then(Commands.m_82127_("other").executes(context -> 7)));
        // Posting the event makes the mod's handler add ceae under the root already registered,
        // and the other branch keeps working.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertEquals(7, dispatcher.execute("ashofsin other", source(4)));
        assertEquals(0, dispatcher.execute("ashofsin ceae", source(4)));
        // Arguments are evaluated in order: the reload's source clears FEEDBACK and reload runs,
        // then info's source clears it again, so get(0) is info's first line.
        assertEquals(dispatcher.execute("ashofsin ceae reload", source(4)), dispatcher.execute("ashofsin ceae info", source(4)));
        assertTrue(FEEDBACK.get(0).startsWith("Anti-effect is "), FEEDBACK.get(0));
    }
}
