package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * 单一 tick 的实体 NBT 快照缓存。
 *
 * <p>保存实体 NBT 需要深复制，开销较大，而同一 tick 内可能多次对同一实体
 * 求值 NBT 条件。因此按实体缓存快照，并记录计算时所在维度的游戏时间；
 * 时间不同则重新计算。{@link AntiEffectRules#onServerTick} 每 tick 调用
 * {@link #clear()}，使缓存不会无限增长。
 */
public final class EntityNbtSnapshots {

    /** 一个实体在某个游戏时间的快照。 */
    private record Entry(long tick, CompoundTag tag) {
    }

    /** 按实体缓存的快照；仅在服务端线程使用。 */
    private static final Map<LivingEntity, Entry> CACHE = new HashMap<>();

    private EntityNbtSnapshots() {
    }

    /**
     * 返回 {@code entity} 在当前游戏时间的 NBT 快照，本 tick 尚未计算时重新计算。
     * 返回的标签为缓存所有，调用者不得修改。
     */
    public static CompoundTag of(LivingEntity entity) {
        long tick = entity.m_9236_().m_46467_();
        Entry entry = CACHE.get(entity);
        // The time check keeps an entry from being reused if clear() is skipped between ticks.
        if (entry != null && entry.tick() == tick) {
            return entry.tag();
        }
        // The new tag is both cached and returned; callers share the same instance.
        CompoundTag tag = entity.m_20240_(new CompoundTag());
        CACHE.put(entity, new Entry(tick, tag));
        return tag;
    }

    /** 清空缓存（每服务端 tick 调用）。 */
    public static void clear() {
        if (!CACHE.isEmpty()) {
            CACHE.clear();
        }
    }
}
