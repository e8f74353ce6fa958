// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class Entity {
    private final EntityType<?> type;
    private final Set<String> tags = new LinkedHashSet<>();
    private Level level;
    private Component customName;

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.server() : null;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    /** The custom name when set, else the type's name. */
    public Component m_7755_() {
        return customName != null ? customName : type.description();
    }

    public Component m_7770_() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    /** Writes the entity's data into the tag and returns it. */
    public CompoundTag m_20240_(CompoundTag tag) {
        if (customName != null) {
            tag.put("CustomName", new StringTag(customName.getString()));
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            tags.forEach(t -> list.add(new StringTag(t)));
            tag.put("Tags", list);
        }
        return tag;
    }
}
