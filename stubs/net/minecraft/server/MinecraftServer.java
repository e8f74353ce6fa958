// Stand-in for Minecraft 1.20.1 (the host, see STANDIN.md): only what the mod calls, under its SRG names.
// The host's part (plain names): start, tick, reload and console lines over a game dir.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

public class MinecraftServer {
    private final Path datapacks;
    private final List<ServerLevel> levels = List.of(new ServerLevel(this));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private ResourceManager resources;
    private int tickCount;

    public MinecraftServer(Path gameDir) {
        datapacks = gameDir.resolve("world").resolve("datapacks");
        resources = new ResourceManager(datapacks);
        dispatcher.register(Commands.m_82127_("reload")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    reload();
                    return 0;
                }));
    }

    public ResourceManager m_177941_() {
        return resources;
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public int m_129921_() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Posts RegisterCommandsEvent, then ServerStartedEvent. */
    public void start() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        levels.forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** A new resource manager over the same folders, then AddReloadListenerEvent. */
    public void reload() {
        resources = new ResourceManager(datapacks);
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
    }

    /** Runs a line as the server console (permission level 4); its feedback is printed. */
    public int runCommand(String line) throws CommandSyntaxException {
        return dispatcher.execute(line, new CommandSourceStack(this, 4, System.out::println));
    }
}
