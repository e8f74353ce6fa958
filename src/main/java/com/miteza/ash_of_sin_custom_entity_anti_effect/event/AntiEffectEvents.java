/*
 * Keeps effects chosen by AntiEffectRules off living entities on the server, driven entirely by
 * Forge events. Every handler that deals with entities first skips the client side and returns
 * unless the rules' antiOn setting is true. The blockEffect setting picks one of two paths:
 * onEffectApplicable denies the effect up front, or onEffectAdded queues a PendingRemoval in the
 * shared static list, which drainPendingRemovals clears at the END phase of each server tick.
 * Separate settings let the join and attack handlers strip matched effects an entity already
 * carries, and the server start, datapack reload and tick handlers forward to AntiEffectRules to
 * keep its rules current.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.event;

import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRule;
import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules;
import com.miteza.ash_of_sin_custom_entity_anti_effect.main.AshOfSin;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = AshOfSin.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AntiEffectEvents {

    /**
     * 延迟移除的记录，在服务器 tick 结束时处理。
     */
    private record PendingRemoval(LivingEntity entity, MobEffect effect, boolean heal) {
    }

    /**
     * Written only by onEffectAdded and emptied only by drainPendingRemovals; the same entity and
     * effect can be queued more than once.
     */
    private static final List<PendingRemoval> PENDING_REMOVALS = new ArrayList<>();

    private AntiEffectEvents() {
    }

    /**
     * 效果试图施加到实体前：命中规则且开启 blockEffect 时拒绝。
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (isClientSide(entity)) {
            return;
        }
        // Rules are looked up from the entity's m_20194_ result on every event, so a reload takes
        // effect on the next event.
        AntiEffectRules.Rules rules = AntiEffectRules.rules(entity.m_20194_());
        var settings = rules.settings();
        // blockEffect splits the work with onEffectAdded: when it is true only this handler acts,
        // when false only that one does.
        if (!settings.antiOn() || !settings.blockEffect()) {
            return;
        }
        AntiEffectRule rule = rules.find(entity, event.getEffectInstance().m_19544_());
        if (rule == null) {
            return;
        }
        // Denying at this stage means the effect is never put on the entity, so no later removal
        // is queued for it.
        event.setResult(Event.Result.DENY);
        if (rule.heal()) {
            entity.m_5634_(entity.m_21233_());
        }
        DebugLogger.info("[AntiEffect] 拦截效果 {} @ {}（规则 {}）",
            effectId(rule, event.getEffectInstance().m_19544_()), entity.m_7755_().getString(), rule.key());
    }

    /**
     * 效果已加到实体上（未开启 blockEffect 时）：登记延迟移除，在服务器 tick 结束时统一处理。
     */
    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        if (isClientSide(entity)) {
            return;
        }
        AntiEffectRules.Rules rules = AntiEffectRules.rules(entity.m_20194_());
        var settings = rules.settings();
        if (!settings.antiOn() || settings.blockEffect()) {
            return;
        }
        MobEffect effect = event.getEffectInstance().m_19544_();
        AntiEffectRule rule = rules.find(entity, effect);
        if (rule == null) {
            return;
        }
        // Removal waits for the END phase of the server tick instead of happening inside this
        // event; the rule's heal flag is captured now.
        PENDING_REMOVALS.add(new PendingRemoval(entity, effect, rule.heal()));
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // A null level, a true m_5776_ result or a non-living entity ends handling here, matching
        // isClientSide for living entities.
        if (event.getLevel() == null || event.getLevel().m_5776_()
            || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        AntiEffectRules.Rules rules = AntiEffectRules.rules(entity.m_20194_());
        var settings = rules.settings();
        if (!settings.antiOn() || !settings.removeExisting()) {
            return;
        }
        List<AntiEffectRule> matched = rules.collect(entity);
        if (matched.isEmpty()) {
            return;
        }
        int removed = 0;
        for (AntiEffectRule rule : matched) {
            removed += rule.removeFrom(entity);
        }
        if (removed > 0) {
            // Only the first matched rule's heal flag counts: with matches [A heal=false, B
            // heal=true], m_5634_ is not called.
            if (matched.get(0).heal()) {
                entity.m_5634_(entity.m_21233_());
            }
            DebugLogger.info("[AntiEffect] 实体 {} 加入世界，清理了 {} 个被反效果（命中 {} 条规则）",
                entity.m_7755_().getString(), removed, matched.size());
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (isClientSide(entity)) {
            return;
        }
        AntiEffectRules.Rules rules = AntiEffectRules.rules(entity.m_20194_());
        var settings = rules.settings();
        if (!settings.antiOn() || !settings.cancelDamage()) {
            return;
        }
        List<AntiEffectRule> matched = rules.collect(entity);
        if (matched.isEmpty()) {
            return;
        }
        // 以第一条命中规则为准，未配置 cancel_damage 则不处理
        AntiEffectRule primary = matched.get(0);
        // With matches [A cancelDamage=false, B cancelDamage=true], nothing is removed and the hit
        // proceeds, because only the first rule decides.
        if (!primary.cancelDamage()) {
            return;
        }
        // 清除被反效果，只有确实移除了效果才取消本次伤害
        int removed = 0;
        for (AntiEffectRule rule : matched) {
            removed += rule.removeFrom(entity);
        }
        // If the rules match but the entity carries none of their effects, removeFrom totals 0 and
        // the damage goes through unchanged.
        if (removed <= 0) {
            return;
        }
        event.setCanceled(true);
        if (primary.heal()) {
            entity.m_5634_(entity.m_21233_());
        }
        DebugLogger.info("[AntiEffect] {} 受击时带着被反效果 {}，本次伤害已取消",
            entity.m_7755_().getString(), primary.describeEffects());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Loads the rules once the server exists, tagged with "server-started" as the reason.
        AntiEffectRules.reload(event.getServer(), "server-started");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // 为 "/reload" 等重载路径标记规则待重载
        AntiEffectRules.markReloadPending("datapack-reload");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The START phase is ignored, so the queue is drained exactly once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        drainPendingRemovals();
        AntiEffectRules.onServerTick(event.getServer());
    }

    /**
     * 处理 PENDING 队列里的延迟移除，在 ServerTickEvent 的 END 阶段调用。
     */
    private static void drainPendingRemovals() {
        if (PENDING_REMOVALS.isEmpty()) {
            return;
        }
        // Copying and clearing first means any entry added while the loop runs goes into the
        // emptied list for the next tick; adding to the list being iterated would throw
        // ConcurrentModificationException.
        List<PendingRemoval> pending = new ArrayList<>(PENDING_REMOVALS);
        PENDING_REMOVALS.clear();
        for (PendingRemoval removal : pending) {
            LivingEntity entity = removal.entity();
            // Skips entries whose entity is null or for which m_21023_ now returns false, so a
            // repeat entry for an effect already removed does nothing.
            if (entity == null || !entity.m_21023_(removal.effect())) {
                continue;
            }
            entity.m_21195_(removal.effect());
            if (removal.heal()) {
                entity.m_5634_(entity.m_21233_());
            }
        }
    }

    private static boolean isClientSide(LivingEntity entity) {
        // Treats a null entity or a null m_9236_ result as client side, so every handler that
        // calls this returns early.
        return entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_();
    }

    private static String effectId(AntiEffectRule rule, MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // Falls back to the effect's own toString when the registry has no key for it, so the log
        // line never shows null.
        return id == null ? String.valueOf(effect) : id.toString();
    }
}
