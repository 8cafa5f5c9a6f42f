// Stand-in for the Paper server, not part of the plug-in: one world, the plug-in loaded from plugin.yml, its scheduler,
// events and commands, and a console that runs each line typed on standard input, at 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements BukkitScheduler, PluginManager {

    public static StandInServer current;

    public final List<World> worlds = new ArrayList<>(List.of(new StandInWorld("world")));
    public final Sender console = new Sender(true);
    public JavaPlugin plugin;

    private final File pluginsFolder;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long currentTick;

    public StandInServer(File folder) {
        pluginsFolder = new File(folder, "plugins");
        current = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Thread.sleep(50);
            for (String line; (line = lines.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    server.plugin.onDisable();
                    return;
                }
                server.dispatch(server.console, line);
            }
            server.tick(1);
        }
    }

    // Loads the plug-in as a server does: plugin.yml's main class, its data folder and commands, then onEnable
    @SuppressWarnings("unchecked")
    public void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Object>) description.get("commands")).keySet().forEach(command -> commands.put(command, new PluginCommand(command)));
        plugin = Class.forName((String) description.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), commands);
        plugin.onEnable();
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" +");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (!task.cancelled && task.due <= currentTick) {
                    task.job.accept(task);
                    task.due += task.period;
                    // A period of zero or less ends the task after one run, whereas Bukkit's
                    // scheduler treats a timer period of zero as one tick.
                    task.cancelled |= task.period <= 0;
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private Task schedule(Consumer<? super BukkitTask> job, long delay, long period) {
        Task task = new Task(job, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(scheduled -> task.run(), 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(scheduled -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(scheduled -> task.run(), delay, period);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(task, delay, period);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, while Bukkit also registers handlers declared private
        // or protected on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event) && !(event.isCancelled() && handler.info().ignoreCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    // One failing handler stops the event here, while Bukkit logs the error and
                    // goes on to the remaining handlers.
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private static final class Task implements BukkitTask {

        private final Consumer<? super BukkitTask> job;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Consumer<? super BukkitTask> job, long due, long period) {
            this.job = job;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    // The console, or a player; lootdrops.admin goes to ops (plugin.yml: default: op)
    public static final class Sender implements Player {

        public final List<String> messages = new ArrayList<>();
        private final boolean op;

        public Sender(boolean op) {
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node follows op alone, so a non-op lacks even permissions that plugin.yml
            // grants to everyone, unlike Bukkit.
            return op;
        }
    }
}
