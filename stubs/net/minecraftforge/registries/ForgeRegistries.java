// Stand-in for Forge 47 (the host, see STANDIN.md): only what the mod calls.
// As Minecraft's start-up would, a few vanilla effects and living entity types are registered.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final ForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>();
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>();

    static {
        for (String id : new String[]{"poison", "slowness", "wither", "weakness"}) {
            MOB_EFFECTS.register(id, new MobEffect());
        }
        TagKey<EntityType<?>> skeletons = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.m_135820_("skeletons"));
        ENTITY_TYPES.register("zombie", new EntityType<>("Zombie", Set.of()));
        ENTITY_TYPES.register("skeleton", new EntityType<>("Skeleton", Set.of(skeletons)));
        ENTITY_TYPES.register("creeper", new EntityType<>("Creeper", Set.of()));
        ENTITY_TYPES.register("pig", new EntityType<>("Pig", Set.of()));
    }

    private ForgeRegistries() {
    }
}
