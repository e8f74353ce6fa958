package com.miteza.ash_of_sin_custom_entity_anti_effect;

import com.miteza.ash_of_sin_custom_entity_anti_effect.anti_effect.AntiEffectRules;

import example.Example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/** The mod on the stand-in host, loaded as the example loads it, on a game dir of its own. */
public final class TestHost {
    public final Path dir;
    public final MinecraftServer server;

    /** Writes the config (when given), loads the mod and makes the server; it is not started. */
    public TestHost(String config) throws IOException {
        dir = Files.createTempDirectory("game");
        if (config != null) {
            config(config);
        }
        Example.load(dir);
        server = new MinecraftServer(dir);
    }

    public static TestHost started(String config) throws IOException {
        TestHost host = new TestHost(config);
        host.server.start();
        return host;
    }

    /** JSON is written with single quotes standing for double ones. */
    public void config(String json) throws IOException {
        write(dir.resolve("config/ash_of_sin/custom_entity_anti_effect.json"), json);
    }

    public void datapack(String file, String json) throws IOException {
        write(dir.resolve("world/datapacks/test/data/test/ash_of_sin_custom_entity_anti_effect/anti_effect")
                .resolve(file), json);
    }

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.replace('\'', '"'));
    }

    public AntiEffectRules.Rules reload() {
        return AntiEffectRules.reload(server, "test");
    }

    /** An entity of the type joins the overworld carrying the effects, as one loaded from disk. */
    public LivingEntity spawn(String type, String... carried) {
        LivingEntity entity = new LivingEntity(ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(type)));
        for (String id : carried) {
            add(entity, id);
        }
        server.overworld().addFreshEntity(entity);
        return entity;
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            server.tick();
        }
    }

    public static MobEffect effect(String id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(id));
    }

    public static boolean add(LivingEntity entity, String effect) {
        return entity.addEffect(new MobEffectInstance(effect(effect)));
    }

    public static boolean has(LivingEntity entity, String effect) {
        return entity.m_21023_(effect(effect));
    }
}
