// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

public class EntityType<T extends Entity> {
    private final Component description;
    private final Set<TagKey<EntityType<?>>> tags;

    public EntityType(String name, Set<TagKey<EntityType<?>>> tags) {
        this.description = Component.literal(name);
        this.tags = tags;
    }

    /** Whether the type is in the tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    public Component description() {
        return description;
    }
}
