// Stand-in for Forge 47 (the host, see STANDIN.md): only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** Cancelable: a canceled attack does no damage. */
public class LivingAttackEvent extends Event {
    private final LivingEntity entity;

    public LivingAttackEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
