/*
 * Holds a rule whose selector and effects have been resolved against the registries. Matching an
 * entity takes two calls: matchesSelector checks type, tag and name, then matchesNbt applies the
 * optional NBT condition. affects decides whether one incoming effect is covered. isPresentOn and
 * removeFrom apply the same effect set to effects already active on the entity. The two describe
 * methods build readable text for logs.
 */
package com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each non-null field among entityType, entityTag and entityName must match, and if all three are
 * null every entity passes. The fields priority and order are not read in this record.
 */
public record AntiEffectRule(
        String source,
        String key,
        EntityType<?> entityType,
        TagKey<EntityType<?>> entityTag,
        String entityName,
        AntiEffectNbtCondition nbt,
        boolean allEffects,
        Set<MobEffect> effects,
        boolean heal,
        boolean cancelDamage,
        int priority,
        int order
) {

    /**
     * For example, a rule with only entityTag set passes any entity whose type is in that tag.
     */
    public boolean matchesSelector(LivingEntity entity) {
        if (entityType != null && entityType != entity.m_6095_()) {
            return false;
        }
        if (entityTag != null && !entity.m_6095_().m_204039_(entityTag)) {
            return false;
        }
        if (entityName != null) {
            // The name is compared, case-sensitively, with both of the entity's name texts; the
            // second one may be absent. Because this branch returns directly, it is the last
            // check.
            String defaultName = entity.m_7755_().getString();
            String customName = entity.m_7770_() == null ? null : entity.m_7770_().getString();
            return entityName.equals(defaultName) || entityName.equals(customName);
        }
        return true;
    }

    /**
     * With no condition this is always true. Otherwise the condition is applied to the tag that
     * EntityNbtSnapshots.of returns, and a null tag fails.
     */
    public boolean matchesNbt(LivingEntity entity) {
        if (nbt == null) {
            return true;
        }
        return nbt.matches(EntityNbtSnapshots.of(entity));
    }

    public boolean affects(MobEffect effect) {
        return allEffects || effects.contains(effect);
    }

    /**
     * Under "*", any active effect counts as present.
     */
    public boolean isPresentOn(LivingEntity entity) {
        if (allEffects) {
            return !entity.m_21220_().isEmpty();
        }
        for (MobEffect effect : effects) {
            if (entity.m_21023_(effect)) {
                return true;
            }
        }
        return false;
    }

    public int removeFrom(LivingEntity entity) {
        if (allEffects) {
            if (entity.m_21220_().isEmpty()) {
                return 0;
            }
            int removed = 0;
            // The active effects are copied first, so removing them does not change the collection
            // being iterated.
            for (MobEffectInstance instance : new ArrayList<>(entity.m_21220_())) {
                entity.m_21195_(instance.m_19544_());
                removed++;
            }
            // The count is the number of effects that were active, so an entity with three effects
            // under "*" returns 3.
            return removed;
        }
        int removed = 0;
        // Only listed effects that are currently active are removed and counted.
        for (MobEffect effect : effects) {
            if (entity.m_21023_(effect)) {
                entity.m_21195_(effect);
                removed++;
            }
        }
        return removed;
    }

    /**
     * The first non-null selector wins, in the order type, tag, name. An unregistered type falls
     * back to toString.
     */
    public String describeSelector() {
        if (entityType != null) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
            return "entity " + (id == null ? entityType.toString() : id.toString());
        }
        if (entityTag != null) {
            return "tag #" + entityTag.f_203868_();
        }
        return "name " + entityName;
    }

    /**
     * IDs are joined with ", " in the set's iteration order. An empty set gives "".
     */
    public String describeEffects() {
        if (allEffects) {
            return "*";
        }
        StringBuilder builder = new StringBuilder();
        for (MobEffect effect : effects) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(id == null ? effect.toString() : id.toString());
        }
        return builder.toString();
    }
}
