// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockTypeAssetMap;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The server's executor, and in main the host's part: it loads the plugin that manifest.json names and the
 * block types of its pack, makes one world and one player, and takes the player's lines from standard input.
 */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "HytaleServer");
        thread.setDaemon(true);
        return thread;
    });
    private static final double REACH = 6.0;
    private static final String HELP = "Lines: /command [words] | op | tp X Y Z | look X Y Z | place X Y Z | break X Y Z";

    public static void main(String[] args) throws Exception {
        Path pack = Path.of(HytaleServer.class.getClassLoader().getResource("manifest.json").toURI()).getParent();
        String main = JsonParser.parseString(Files.readString(pack.resolve("manifest.json"))).getAsJsonObject().get("Main").getAsString();
        BlockType.setAssetMap(loadBlockTypes(pack.resolve("Server/Item/Items")));
        new PermissionsModule();
        new CommonAssetModule();

        Store<EntityStore> store = new Store<>(new EntityStore(new World("default")));
        Ref<EntityStore> player = new Ref<>();
        store.addComponent(player, PlayerRef.getComponentType(), new PlayerRef(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        store.addComponent(player, Player.getComponentType(), new Player());
        store.addComponent(player, TransformComponent.getComponentType(), new TransformComponent(new Vector3d()));

        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        call(plugin, "setup");
        call(plugin, "start");
        System.out.println("Server started. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                runLine(line.trim(), plugin, store, player);
            } catch (NumberFormatException e) {
                System.out.println(HELP);
            }
            SCHEDULED_EXECUTOR.submit(() -> { }).get(); // work the line started ends before the next line
        }
        call(plugin, "shutdown");
    }

    private static BlockTypeAssetMap loadBlockTypes(Path items) throws IOException {
        BlockTypeAssetMap map = new BlockTypeAssetMap();
        map.add(new BlockType("Empty"));
        try (Stream<Path> files = Files.list(items).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".json") && JsonParser.parseString(Files.readString(file)).getAsJsonObject().has("BlockType")) {
                    map.add(new BlockType(name.substring(0, name.length() - ".json".length())));
                }
            }
        }
        return map;
    }

    private static void call(JavaPlugin plugin, String method) throws ReflectiveOperationException {
        Method lifecycle = JavaPlugin.class.getDeclaredMethod(method);
        lifecycle.setAccessible(true);
        lifecycle.invoke(plugin);
    }

    private static void runLine(String line, JavaPlugin plugin, Store<EntityStore> store, Ref<EntityStore> player) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            CommandBase command = plugin.getCommandRegistry().getCommand(words[0].substring(1));
            if (command == null) System.out.println("Unknown command " + words[0]);
            else command.run(player, store, List.of(words).subList(1, words.length));
        } else if (line.equals("op")) {
            PermissionsModule.get().addPermission(store.getComponent(player, PlayerRef.getComponentType()).getUuid(), "*");
            System.out.println("Player is OP now.");
        } else if (words.length == 4 && words[0].equals("tp")) {
            store.getComponent(player, TransformComponent.getComponentType()).getPosition()
                    .set(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        } else if (words.length == 4 && List.of("look", "place", "break").contains(words[0])) {
            Vector3i pos = new Vector3i(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            WorldChunk chunk = store.getExternalData().getWorld().getChunk(ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (words[0].equals("look")) look(pos, chunk, store, player);
            else if (words[0].equals("place")) place(pos, chunk, store.getComponent(player, Player.getComponentType()));
            else breakBlock(pos, chunk, plugin, store, player);
        } else {
            System.out.println(HELP);
        }
    }

    private static void look(Vector3i pos, WorldChunk chunk, Store<EntityStore> store, Ref<EntityStore> player) {
        store.addComponent(player, TargetUtil.LOOK_TARGET, pos);
        if (TargetUtil.getTargetBlock(player, REACH, store) == null) {
            System.out.println("Nothing in reach there.");
            return;
        }
        System.out.println("Looking at " + chunk.getBlockType(pos.x, pos.y, pos.z).getId()
                + " rotation " + chunk.getRotationIndex(pos.x, pos.y, pos.z));
    }

    private static void place(Vector3i pos, WorldChunk chunk, Player player) {
        String itemId = player.takeOne();
        if (itemId == null) System.out.println("Nothing to place: the inventory is empty.");
        else if (!chunk.setBlock(pos.x, pos.y, pos.z, itemId)) System.out.println(itemId + " is not a block.");
    }

    private static void breakBlock(Vector3i pos, WorldChunk chunk, JavaPlugin plugin, Store<EntityStore> store, Ref<EntityStore> player) {
        BreakBlockEvent event = new BreakBlockEvent(pos, chunk.getBlockType(pos.x, pos.y, pos.z));
        ArchetypeChunk<EntityStore> entities = new ArchetypeChunk<>(store, List.of(player));
        for (EntityEventSystem<EntityStore, ?> system : plugin.getEntityStoreRegistry().getSystems()) {
            system.dispatch(0, entities, store, event);
        }
        chunk.setBlock(pos.x, pos.y, pos.z, "Empty");
    }
}
