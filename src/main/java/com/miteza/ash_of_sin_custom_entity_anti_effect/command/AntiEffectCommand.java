/*
 * Registers a "ceae" command under an "ashofsin" root whenever Forge fires command registration.
 * If another registration has already created the root node, the subtree is attached to that node;
 * otherwise the root is registered here. A bare "ceae" sends a usage message. "reload" rebuilds
 * the rules through AntiEffectRules.reload, and "info" reads the current rules without reloading.
 * Both report the rule count, NBT rule count and source summary, and return the rule count as the
 * command result.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules;
import com.miteza.ash_of_sin_custom_entity_anti_effect.main.AshOfSin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = AshOfSin.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AntiEffectCommand {

    /**
     * Passed to the requires predicates of reload and info, while GROUP_PERMISSION_LEVEL (0) is
     * passed for the root and the ceae node, so the subcommands are gated more strictly than the
     * entry node.
     */
    private static final int PERMISSION_LEVEL = 4;
    private static final int GROUP_PERMISSION_LEVEL = 0;

    private AntiEffectCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        var root = dispatcher.getRoot();
        // When "ashofsin" already exists, that node keeps its own requires predicate and only the
        // ceae subtree is added under it; otherwise a new root is registered with the level-0
        // predicate.
        var existing = root.getChild("ashofsin");
        if (existing != null) {
            existing.addChild(ceae().build());
        } else {
            dispatcher.register(Commands.m_82127_("ashofsin")
                    .requires(source -> source.m_6761_(GROUP_PERMISSION_LEVEL))
                    .then(ceae()));
        }
    }

    /**
     * Returns a fresh builder on each call, so each branch of onRegisterCommands builds its own
     * node tree.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> ceae() {
        return Commands.m_82127_("ceae")
                .requires(source -> source.m_6761_(GROUP_PERMISSION_LEVEL))
                .executes(AntiEffectCommand::usage)
                .then(Commands.m_82127_("reload")
                        .requires(source -> source.m_6761_(PERMISSION_LEVEL))
                        .executes(AntiEffectCommand::reload))
                .then(Commands.m_82127_("info")
                        .requires(source -> source.m_6761_(PERMISSION_LEVEL))
                        .executes(AntiEffectCommand::info));
    }

    private static int usage(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(
                () -> Component.m_237115_("commands.ash_of_sin_custom_entity_anti_effect.usage"),
                false);
        // Result 0 marks a bare ceae as having done no work.
        return 0;
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.m_81377_();
        // The tag "command" is passed to reload, which rebuilds the rules immediately; the file
        // watcher instead calls markReloadPending.
        AntiEffectRules.Rules rules = AntiEffectRules.reload(server, "command");
        source.m_288197_(
                () -> Component.m_237110_(
                        "commands.ash_of_sin_custom_entity_anti_effect.reload",
                        rules.ruleCount(),
                        rules.nbtRuleCount(),
                        rules.sourceSummary()),
                true);
        // The command result equals the number of rules now loaded, so an empty rule set gives 0.
        return rules.ruleCount();
    }

    private static int info(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Reads the rules currently held for this server; nothing is reloaded, so info can show
        // stale rules until a reload runs.
        AntiEffectRules.Rules rules = AntiEffectRules.rules(source.m_81377_());
        // The on/off text comes only from settings().antiOn(); the other switches are not
        // reported.
        Component state = Component.m_237115_(rules.settings().antiOn()
                ? "commands.ash_of_sin_custom_entity_anti_effect.state.on"
                : "commands.ash_of_sin_custom_entity_anti_effect.state.off");
        source.m_288197_(
                () -> Component.m_237110_(
                        "commands.ash_of_sin_custom_entity_anti_effect.info",
                        state,
                        rules.ruleCount(),
                        rules.nbtRuleCount(),
                        rules.sourceSummary()),
                false);
        return rules.ruleCount();
    }
}
