// One short example that does Forge's and the server's part on the stand-in host (stubs/): it is
// neither part of the mod's jar nor of the host. The README says how to run it.
package example;

import com.miteza.ash_of_sin_custom_entity_anti_effect.command.AntiEffectCommand;
import com.miteza.ash_of_sin_custom_entity_anti_effect.event.AntiEffectEvents;
import com.miteza.ash_of_sin_custom_entity_anti_effect.main.AshOfSin;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public final class Example {

    private Example() {
    }

    /** Forge's part: the mod constructed on the game dir, its event subscribers registered. */
    public static void load(Path gameDir) {
        // Set before the mod is built, since loading the mod reads and, on a first start, writes
        // its config files under this dir (StartTest finds them in config/ash_of_sin).
        FMLPaths.setGameDir(gameDir);
        new AshOfSin(new FMLJavaModLoadingContext());
        // Without these the entity and command handlers never see any event, so no effect is
        // refused and the ashofsin command is never registered.
        MinecraftForge.EVENT_BUS.register(AntiEffectEvents.class);
        MinecraftForge.EVENT_BUS.register(AntiEffectCommand.class);
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args[0]);
        load(gameDir);
        // The server comes after load so the mod's listeners already hear its start, when existing
        // effects are swept.
        MinecraftServer server = new MinecraftServer(gameDir);
        server.start();
        List<LivingEntity> entities = new ArrayList<>();
        // Every registered entity type gets one entity carrying every registered effect and then 4
        // damage, so the printout shows per type which effects the rules let stay and what healing
        // did.
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            LivingEntity entity = new LivingEntity(type);
            server.overworld().addFreshEntity(entity);
            ForgeRegistries.MOB_EFFECTS.getValues().forEach(effect -> entity.addEffect(new MobEffectInstance(effect)));
            entity.attack(4);
            entities.add(entity);
        }
        // One tick lets end-of-tick removal run before the results are printed.
        server.tick();
        for (LivingEntity entity : entities) {
            String effects = entity.m_21220_().stream()
                    .map(instance -> String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_())))
                    .collect(Collectors.joining(", "));
            System.out.println(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())
                    + ": effects [" + effects + "], health " + entity.health());
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Each console line runs as a command until end of input; a bad one prints its message and
        // the loop goes on, and the tick after each line lets a /reload take effect.
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            try {
                server.runCommand(line);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
            server.tick();
        }
    }
}
