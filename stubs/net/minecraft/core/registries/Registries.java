// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;

public final class Registries {
    /** The entity type registry. */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = new ResourceKey<>();

    private Registries() {
    }
}
