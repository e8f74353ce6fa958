// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health = 20;

    public LivingEntity(EntityType<?> type) {
        super(type);
    }

    /** Heals up to the maximum. */
    public void m_5634_(float amount) {
        health = Math.min(m_21233_(), health + amount);
    }

    public float m_21233_() {
        return 20;
    }

    public float health() {
        return health;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    /** Posts Applicable: DENY keeps the effect off, else it is added and Added is posted. */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectEvent.Applicable applicable = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(applicable);
        if (applicable.getResult() == Event.Result.DENY) {
            return false;
        }
        effects.put(instance.m_19544_(), instance);
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, instance));
        return true;
    }

    /** Posts LivingAttackEvent: canceled, no damage; else health drops by the amount. */
    public boolean attack(float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this))) {
            return false;
        }
        health = Math.max(0, health - amount);
        return true;
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.put("Health", new FloatTag(health));
        return super.m_20240_(tag);
    }
}
