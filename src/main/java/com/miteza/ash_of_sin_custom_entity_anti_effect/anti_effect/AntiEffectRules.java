/*
 * Keeps one shared, lazily built snapshot of anti-effect rules merged from datapack files and the
 * config file, and answers per-entity lookups against it. rules() returns the cached snapshot
 * through a lock-free fast path and rebuilds under LOCK when there is no snapshot, a reload is
 * pending, or the server's resource manager differs from the one the snapshot was built from.
 * onServerTick drives the cycle each tick: it clears the per-tick NBT cache, polls the config file
 * when watching is on, consumes any pending reload, and runs the periodic sweep. build() resolves
 * raw rules into six priority-sorted buckets, which Rules.find and Rules.collect search in the
 * same fixed order.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectConfigFile;
import com.miteza.ash_of_sin_custom_entity_anti_effect.config.AntiEffectSettings;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 防效果模块的规则内存缓存与加载流水线。
 *
 * <p>规则来自数据包与配置文件，合并后构建为不可变的 {@link Rules} 快照。
 * 快照在首次需要时惰性构建；资源管理器变更、显式标记的待处理重载或
 * 配置文件变更都会触发重建。
 *
 * <p>规则按选择符类型（实体类型 / 标签 / 名称）以及是否带 NBT 条件分组，
 * 每组内按优先级降序、加载顺序升序排序。
 */
public final class AntiEffectRules {

    /** 数据包中规则文件所在的目录名。 */
    public static final String DATAPACK_DIRECTORY = "anti_effect";

    /** 两次配置文件变更检查之间的 tick 数。 */
    private static final int CONFIG_CHECK_INTERVAL_TICKS = 20;

    /**
     * Serializes rebuilds; rebuild() is only reached from rules() and reload(), which both hold
     * this lock, so the non-volatile cache fields are written under it.
     */
    private static final Object LOCK = new Object();

    /** 已解析的规则快照，首次需要时惰性构建。 */
    private static volatile Rules cached;
    /** 待处理的重载请求；置位时由 {@link #onServerTick} 消费。 */
    private static volatile boolean reloadPending;
    /** 待处理重载的原因标签，用于日志。 */
    private static volatile String pendingReason;
    /** 当前缓存快照源自的资源管理器。 */
    private static ResourceManager cachedManager;
    /** 当前缓存快照所用的配置，配置文件读取失败时沿用。 */
    private static AntiEffectConfigFile.Loaded cachedConfig;
    /** 当前缓存快照读取时配置文件的修改时间
     *  （{@link Long#MIN_VALUE} = 尚未读取）。 */
    private static long configLastModified = Long.MIN_VALUE;
    /** 用于节流周期配置文件检查的 tick 计数器。 */
    private static int tickCounter;

    /**
     * Static-only holder, never instantiated.
     */
    private AntiEffectRules() {
    }

    /**
     * 规则快照：配置项 + 按选择符类型与是否带 NBT 条件分组的规则。
     */
    public record Rules(AntiEffectSettings settings, int ruleCount, int nbtRuleCount,
                        int datapackRuleCount,
                        Map<EntityType<?>, List<AntiEffectRule>> typeNbt,
                        Map<EntityType<?>, List<AntiEffectRule>> typePlain,
                        List<AntiEffectRule> tagNbt,
                        List<AntiEffectRule> tagPlain,
                        List<AntiEffectRule> nameNbt,
                        List<AntiEffectRule> namePlain,
                        String sourceSummary) {

        /** 不含任何规则的空快照。 */
        public static final Rules EMPTY = new Rules(AntiEffectSettings.DEFAULT,
                0, 0, 0, Map.of(), Map.of(), List.of(), List.of(), List.of(), List.of(), "empty");

        /**
         * 查找覆盖 {@code effect} 且匹配 {@code living} 的规则，无则为 {@code null}。
         * 依次检查实体类型、标签、名称的 NBT 规则，再依次检查三者的普通规则，
         * 返回第一条匹配项；各组内已按优先级排序。
         */
        public AntiEffectRule find(LivingEntity living, MobEffect effect) {
            // NBT buckets are searched before all plain buckets, so priority only ranks rules
            // within one bucket: a matching plain type rule with priority 10 still loses to a
            // matching tag rule with an NBT condition and priority 0.
            EntityType<?> type = living.m_6095_();
            // get() returns null when no rule names this entity type; firstMatch treats a null
            // bucket as empty.
            AntiEffectRule rule = firstMatch(typeNbt.get(type), living, effect);
            if (rule != null) {
                return rule;
            }
            rule = firstMatch(tagNbt, living, effect);
            if (rule != null) {
                return rule;
            }
            rule = firstMatch(nameNbt, living, effect);
            if (rule != null) {
                return rule;
            }
            rule = firstMatch(typePlain.get(type), living, effect);
            if (rule != null) {
                return rule;
            }
            rule = firstMatch(tagPlain, living, effect);
            if (rule != null) {
                return rule;
            }
            return firstMatch(namePlain, living, effect);
        }

        /**
         * 按与 {@link #find} 相同的分组顺序，收集选择符与 NBT 条件都匹配
         * {@code living} 的全部规则。不检查效果。
         */
        public List<AntiEffectRule> collect(LivingEntity living) {
            // Each rule sits in exactly one bucket, so no rule is added twice to the result.
            List<AntiEffectRule> out = new ArrayList<>(4);
            collectFrom(typeNbt.get(living.m_6095_()), living, out);
            collectFrom(tagNbt, living, out);
            collectFrom(nameNbt, living, out);
            collectFrom(typePlain.get(living.m_6095_()), living, out);
            collectFrom(tagPlain, living, out);
            collectFrom(namePlain, living, out);
            return out;
        }

        private static void collectFrom(List<AntiEffectRule> bucket, LivingEntity living,
                List<AntiEffectRule> out) {
            if (bucket == null || bucket.isEmpty()) {
                return;
            }
            // 按索引 for 而非 for-each（避免迭代器）。
            for (int i = 0; i < bucket.size(); i++) {
                AntiEffectRule rule = bucket.get(i);
                // No effect test here, so sweep receives every rule whose selector and NBT
                // condition fit, and each rule's removeFrom decides which effects it strips.
                if (rule.matchesSelector(living) && rule.matchesNbt(living)) {
                    out.add(rule);
                }
            }
        }

        private static AntiEffectRule firstMatch(List<AntiEffectRule> bucket,
                LivingEntity living, MobEffect effect) {
            if (bucket == null || bucket.isEmpty()) {
                return null;
            }
            // 按索引 for 而非 for-each（避免迭代器）。
            for (int i = 0; i < bucket.size(); i++) {
                AntiEffectRule rule = bucket.get(i);
                // The effect test comes first, so selector and NBT tests run only for rules that
                // cover this effect.
                if (rule.affects(effect) && rule.matchesSelector(living) && rule.matchesNbt(living)) {
                    return rule;
                }
            }
            return null;
        }
    }

    /** 返回规则快照，必要时从 {@code server} 的资源管理器构建。管理器
     *  变更或存在待处理重载时会强制重建。{@code server} 可为 {@code null}。*/
    public static Rules rules(MinecraftServer server) {
        // A null server yields a null manager, which managerChanged never counts as a change, so
        // an existing snapshot is reused; without one, rebuild passes the null manager on to the
        // datapack loader.
        ResourceManager manager = server == null ? null : server.m_177941_();
        Rules snapshot = cached;
        if (snapshot != null && !reloadPending && !managerChanged(manager)) {
            return snapshot;
        }
        synchronized (LOCK) {
            // Re-read under the lock because another thread may have finished a rebuild while this
            // one waited.
            snapshot = cached;
            if (snapshot != null && !reloadPending && !managerChanged(manager)) {
                return snapshot;
            }
            return rebuild(manager, "lazy");
        }
    }

    /** 标记快照无效，由 {@link #onServerTick} 在下一个 tick 重载。
     *  已有待处理重载时保留最早的原因。 */
    public static void markReloadPending(String reason) {
        // Only the first reason is kept: calling with "a" and then "b" leaves pendingReason as "a"
        // until a rebuild clears both the flag and the reason.
        if (!reloadPending) {
            pendingReason = reason;
        }
        reloadPending = true;
    }

    /**
     * 立即重建规则快照；{@code server} 不为 {@code null} 时随后扫描清理
     * 已存在的应免疫效果。
     */
    public static Rules reload(MinecraftServer server, String reason) {
        synchronized (LOCK) {
            // Rebuild and sweep share one lock hold, so the sweep uses exactly the snapshot
            // returned, including an old one kept after a failed config read.
            Rules snapshot = rebuild(server == null ? null : server.m_177941_(), reason);
            if (server != null) {
                int removed = sweep(server, snapshot);
                DebugLogger.info("[AntiEffect] 重载({})完成，清理了 {} 个已存在的效果",
                        reason, removed);
            }
            return snapshot;
        }
    }

    /** 服务端 tick 钩子：处理待处理重载，并在配置要求时运行周期扫描清理。 */
    public static void onServerTick(MinecraftServer server) {
        // 清空上一 tick 的实体 NBT 快照缓存。
        EntityNbtSnapshots.clear();
        // 开启配置文件监控时，每隔固定 tick 检查一次配置文件是否变更。
        Rules snapshot = cached;
        // Short-circuiting means tickCounter only advances while a snapshot exists and watching is
        // on, so the file is checked on every 20th such tick, not every 20th server tick.
        if (snapshot != null && snapshot.settings().watchConfigFile()
                && ++tickCounter % CONFIG_CHECK_INTERVAL_TICKS == 0
                && AntiEffectConfigFile.hasChangedSince(configLastModified)) {
            markReloadPending("config-file");
        }
        if (reloadPending) {
            reload(server, pendingReason == null ? "pending" : pendingReason);
        }
        // Read again after a possible reload so the sweep below uses the new settings.
        Rules active = cached;
        // An interval of zero or less, or no snapshot, disables the periodic sweep; with 100 it
        // runs when the server value modulo 100 is zero.
        int sweepEvery = active == null ? 0 : active.settings().sweepIntervalTicks();
        if (sweepEvery > 0 && active.settings().antiOn()
                && server.m_129921_() % sweepEvery == 0) {
            int removed = sweep(server, active);
            if (removed > 0) {
                DebugLogger.info("[AntiEffect] 兜底扫描清理了 {} 个效果", removed);
            }
        }
    }

    /**
     * 移除所有维度中活体身上被规则覆盖的已存在效果，返回移除的数量。
     * {@code antiOn} 或 {@code removeExisting} 关闭时不做处理。
     */
    public static int sweep(MinecraftServer server, Rules rules) {
        // Returns 0 with no work when either switch is off, even if rules exist.
        if (server == null || rules == null || !rules.settings().antiOn()
                || !rules.settings().removeExisting()) {
            return 0;
        }
        int removed = 0;
        // Visits every living entity in every level; non-living entities are skipped before any
        // rule test.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living)) {
                    continue;
                }
                List<AntiEffectRule> matched = rules.collect(living);
                if (matched.isEmpty()) {
                    continue;
                }
                int count = 0;
                // Every matched rule removes its own effects, and the counts add up across rules
                // for this entity.
                for (AntiEffectRule rule : matched) {
                    count += rule.removeFrom(living);
                }
                if (count > 0) {
                    removed += count;
                    // 是否回满血以第一条匹配规则的设置为准。
                    if (matched.get(0).heal()) {
                        living.m_5634_(living.m_21233_());
                    }
                }
            }
        }
        return removed;
    }

    // ── 构建快照 ──────────────────────────────────────────────────────────

    private static boolean managerChanged(ResourceManager manager) {
        // A null manager never counts as a change, so callers with no server never invalidate a
        // snapshot built from a real manager.
        return manager != null && manager != cachedManager;
    }

    /**
     * Clears reloadPending on every path, so a pending reload is consumed once even when the
     * config read fails.
     */
    private static Rules rebuild(ResourceManager manager, String reason) {
        // 每次重建都重新读取配置文件。
        AntiEffectConfigFile.Loaded loaded = AntiEffectConfigFile.load();
        // When the config cannot be read, the old configLastModified is kept, and so is the old
        // snapshot while the manager is unchanged. The pending flag is cleared so onServerTick
        // does not reload on every tick.
        if (loaded == null) {
            Rules existing = cached;
            if (existing != null && !managerChanged(manager)) {
                // 配置读取失败：保留上次的快照。
                reloadPending = false;
                return existing;
            }
            // 管理器已变更：沿用上次的配置并读取新的数据包规则；从未成功构建过：回退到默认配置。
            loaded = existing != null ? cachedConfig : AntiEffectConfigFile.defaults();
        }

        List<AntiEffectJsonParser.RawRule> datapackRaw =
                AntiEffectDatapackLoader.load(manager);

        Rules built = build(loaded.settings(), datapackRaw, loaded.rules());
        // Setting pendingReason back to null lets the next markReloadPending record its own
        // reason.
        cached = built;
        cachedManager = manager;
        cachedConfig = loaded;
        configLastModified = loaded.lastModified();
        reloadPending = false;
        pendingReason = null;
        // 加载结果总是输出，不受调试日志开关限制。
        DebugLogger.infoAlways("[AntiEffect] 规则已加载({}): {} 条规则（NBT {} 条 / 数据包 {} 条），{}",
                reason, built.ruleCount(), built.nbtRuleCount(), built.datapackRuleCount(),
                built.sourceSummary());
        return built;
    }

    /** 根据原始来源构建 {@link Rules}。数据包规则先于配置规则加入，
     *  因此优先级相同时数据包规则排在前面。 */
    static Rules build(AntiEffectSettings settings, List<AntiEffectJsonParser.RawRule> dataPack,
                       List<AntiEffectJsonParser.RawRule> config) {
        Map<EntityType<?>, List<AntiEffectRule>> nbtIndex = new HashMap<>();
        Map<EntityType<?>, List<AntiEffectRule>> plainIndex = new HashMap<>();
        List<AntiEffectRule> tagNbt = new ArrayList<>();
        List<AntiEffectRule> tagPlain = new ArrayList<>();
        List<AntiEffectRule> nameNbt = new ArrayList<>();
        List<AntiEffectRule> namePlain = new ArrayList<>();

        // Datapack rules are laid out first; the order value given to each rule is the count of
        // rules accepted so far, not the raw position, so if the first datapack rule fails to
        // resolve, the next accepted one gets order 0.
        List<AntiEffectJsonParser.RawRule> ordered = new ArrayList<>(dataPack.size() + config.size());
        ordered.addAll(dataPack);
        ordered.addAll(config);

        Set<String> warned = new HashSet<>();
        int ruleCount = 0;
        int nbtRules = 0;
        int dataPackRules = 0;
        for (AntiEffectJsonParser.RawRule raw : ordered) {
            // 关闭 NBT 匹配时跳过带 NBT 条件的规则。
            if (raw.nbt() != null && !settings.nbtMatching()) {
                continue;
            }
            AntiEffectRule rule = resolve(raw, settings, ruleCount, warned);
            if (rule == null) {
                continue;
            }
            ruleCount++;
            if (rule.nbt() != null) {
                nbtRules++;
            }
            // Only a source starting with "datapack" counts as a datapack rule; the summary then
            // counts every other accepted rule as config.
            if (raw.source() != null && raw.source().startsWith("datapack")) {
                dataPackRules++;
            }
            switch (raw.selector().kind()) {
                // Entity rules are keyed by their resolved type so find() reaches them with a
                // single map lookup.
                case ENTITY -> (rule.nbt() != null ? nbtIndex : plainIndex)
                        .computeIfAbsent(rule.entityType(), k -> new ArrayList<>(2)).add(rule);
                case TAG -> (rule.nbt() != null ? tagNbt : tagPlain).add(rule);
                case NAME -> (rule.nbt() != null ? nameNbt : namePlain).add(rule);
            }
        }
        sortBuckets(nbtIndex);
        sortBuckets(plainIndex);
        sort(tagNbt);
        sort(tagPlain);
        sort(nameNbt);
        sort(namePlain);

        // Example: 3 datapack raws of which 2 are accepted and 4 config raws of which 3 are
        // accepted give 5 rules and the counts 3/4 for config and 2/3 for datapack.
        String source = "配置 " + (ruleCount - dataPackRules) + "/" + config.size()
                + " 条，数据包 " + dataPackRules + "/" + dataPack.size() + " 条";
        return new Rules(settings, ruleCount, nbtRules, dataPackRules,
                nbtIndex, plainIndex, tagNbt, tagPlain, nameNbt, namePlain, source);
    }

    /** 按优先级（高者先）再载入顺序排序每个索引的列表，使首个
     *  匹配方为最高优先级。 */
    private static void sortBuckets(Map<EntityType<?>, List<AntiEffectRule>> index) {
        for (List<AntiEffectRule> bucket : index.values()) {
            sort(bucket);
        }
    }

    /**
     * Example: (priority 0, order 0), (5, 1), (5, 2) sort to order 1, order 2, order 0.
     */
    private static void sort(List<AntiEffectRule> bucket) {
        // 优先级降序（高者先），再载入顺序（低order先，因order为载入索引）。
        bucket.sort(Comparator.comparingInt(AntiEffectRule::priority).reversed()
                .thenComparingInt(AntiEffectRule::order));
    }

    /** 将一条 {@link AntiEffectJsonParser.RawRule} 解析为 {@link AntiEffectRule}，无效时返回 {@code null}。
     *  未知的效果 ID 只产生警告并被跳过；每个问题在一次构建中只警告一次。 */
    private static AntiEffectRule resolve(AntiEffectJsonParser.RawRule raw,
                                          AntiEffectSettings settings, int order,
                                          Set<String> warned) {
        AntiEffectJsonParser.Selector sel = raw.selector();
        EntityType<?> type = null;
        TagKey<EntityType<?>> tag = null;
        String name = null;
        switch (sel.kind()) {
            case ENTITY -> {
                // A null id counts as unparsable; a parsed id must also be registered, or the rule
                // is dropped.
                ResourceLocation id = ResourceLocation.m_135820_(sel.value());
                if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                    warnOnce(warned, raw, "未知的实体 ID '" + sel.value() + "'（对应模组未安装？）");
                    return null;
                }
                type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            }
            case TAG -> {
                ResourceLocation tagId = ResourceLocation.m_135820_(sel.value());
                if (tagId == null) {
                    warnOnce(warned, raw, "非法的实体标签 '" + sel.value() + "'");
                    return null;
                }
                // Tag ids are checked only for syntax, not for whether such a tag exists.
                tag = TagKey.m_203882_(Registries.f_256939_, tagId);
            }
            // Names are taken as written, with no check.
            case NAME -> name = sel.value();
        }
        Set<MobEffect> targets = new HashSet<>();
        // Unknown effect ids are dropped one by one; the rule survives if any id resolves or if it
        // covers all effects.
        for (String id : raw.effects()) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl != null && ForgeRegistries.MOB_EFFECTS.containsKey(rl)) {
                targets.add(ForgeRegistries.MOB_EFFECTS.getValue(rl));
            } else {
                warnOnce(warned, raw, "未知的效果 ID '" + id + "'（对应模组未安装？）");
            }
        }
        // A rule that covers all effects is valid even with an empty effect list.
        if (!raw.allEffects() && targets.isEmpty()) {
            warnOnce(warned, raw, "规则的有效效果为空，已忽略");
            return null;
        }
        // Rule-level values override the global settings; a missing priority defaults to 0.
        boolean heal = raw.heal() != null ? raw.heal() : settings.healOnBlock();
        boolean cancelDamage = raw.cancelDamage() != null ? raw.cancelDamage() : settings.cancelDamage();
        int priority = raw.priority() != null ? raw.priority() : 0;
        AntiEffectNbtCondition nbt = raw.nbt() == null ? null : new AntiEffectNbtCondition(raw.nbt());
        return new AntiEffectRule(raw.source(), raw.key(), type, tag, name, nbt,
                raw.allEffects(), Set.copyOf(targets), heal, cancelDamage, priority, order);
    }

    /** 每个（来源，规则键，原因）组合只输出一次警告。 */
    private static void warnOnce(Set<String> warned, AntiEffectJsonParser.RawRule raw, String reason) {
        // The key includes the reason text, so different problems in the same rule each warn once,
        // and the set lives for one build only, so each rebuild warns again.
        if (warned.add(raw.source() + "|" + raw.key() + "|" + reason)) {
            DebugLogger.warn("[AntiEffect] {}: 规则 '{}' {}，已忽略该条", raw.source(), raw.key(), reason);
        }
    }


}
