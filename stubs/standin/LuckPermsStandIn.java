// Stand-in for the LuckPerms plug-in (not served here; its API, net.luckperms:api, is used as it is):
// one LuckPerms service keeping users' nodes in memory, with only what BellGate's LuckPermsHook
// calls, built from java.lang.reflect.Proxy. Host action `lp <nick>` reads it.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pl.evtara.bellgate.util.UuidUtil;

public class LuckPermsStandIn extends JavaPlugin {

    /** Returned by a handler for a member it leaves to the interface's default method. */
    private static final Object DEFAULT = new Object();

    /** Nodes by user, of the stand-in enabled last. */
    private static volatile Map<UUID, List<Node>> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Each enable starts from an empty map, so no node outlives a restart, unlike LuckPerms,
        // which keeps users in its storage.
        users = new ConcurrentHashMap<>();
        UserManager userManager = proxy(UserManager.class, (self, m, a) -> switch (m.getName()) {
            // Runs the change at once on the caller's thread (the real one loads, changes and saves
            // the user asynchronously); a change that throws gives a failed future.
            case "modifyUser" -> {
                try {
                    @SuppressWarnings("unchecked")
                    Consumer<User> change = (Consumer<User>) a[1];
                    change.accept(user((UUID) a[0]));
                    yield CompletableFuture.completedFuture(null);
                } catch (RuntimeException ex) {
                    yield CompletableFuture.failedFuture(ex);
                }
            }
            // Only the nodes held in memory for users changed since enable are searched, while
            // LuckPerms searches all users in its storage.
            case "searchAll" -> CompletableFuture.completedFuture(search((NodeMatcher<?>) a[0]));
            default -> DEFAULT;
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (self, m, a) -> switch (m.getName()) {
            case "forInheritance" -> builder(InheritanceNode.Builder.class, InheritanceNode.class);
            case "forPermission" -> builder(PermissionNode.Builder.class, PermissionNode.class);
            default -> DEFAULT;
        });
        NodeMatcherFactory matchers = proxy(NodeMatcherFactory.class, (self, m, a) -> {
            // Only key(Node) is answered here; the factory's other matchers, which LuckPerms
            // provides, end in the unsupported-member exception.
            if (m.getName().equals("key") && a[0] instanceof Node node) {
                return (NodeMatcher<Node>) n -> n.getKey().equalsIgnoreCase(node.getKey());
            }
            return DEFAULT;
        });
        LuckPerms lp = proxy(LuckPerms.class, (self, m, a) -> switch (m.getName()) {
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> builders;
            case "getNodeMatcherFactory" -> matchers;
            default -> DEFAULT;
        });
        Bukkit.getServicesManager().register(LuckPerms.class, lp, this, ServicePriority.Normal);
        try {
            // LuckPermsProvider.register is package-private: the real plug-in calls it from there.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, lp);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("LuckPermsProvider.register", ex);
        }
    }

    /** Lines for `lp <nick>`: the nodes of the nick's offline UUID, with seconds left. */
    public static List<String> describe(String nick) {
        List<String> lines = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        for (Node n : users.getOrDefault(UuidUtil.offlineUuid(nick), List.of())) {
            if (n.hasExpired()) continue;
            lines.add("[lp " + nick + "] " + n.getKey() + (n.getValue() ? "" : "=false")
                    + (n.hasExpiry() ? " " + (n.getExpiry().getEpochSecond() - now) + "s" : " permanent"));
        }
        if (lines.isEmpty()) lines.add("[lp " + nick + "] no nodes");
        return lines;
    }

    private static User user(UUID id) {
        List<Node> nodes = users.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
        NodeMap data = proxy(NodeMap.class, (self, m, a) -> {
            if (m.getName().equals("add") && a.length == 1) {
                Node node = (Node) a[0];
                // As in LuckPerms: the same key, both temporary or both permanent, is already there.
                for (Node n : nodes) {
                    if (n.getKey().equalsIgnoreCase(node.getKey()) && n.hasExpiry() == node.hasExpiry()) {
                        return DataMutateResult.FAIL_ALREADY_HAS;
                    }
                }
                nodes.add(node);
                return DataMutateResult.SUCCESS;
            }
            if (m.getName().equals("clear") && a.length == 1 && a[0] instanceof Predicate<?>) {
                @SuppressWarnings("unchecked")
                Predicate<Node> which = (Predicate<Node>) a[0];
                nodes.removeIf(which);
                return null;
            }
            return DEFAULT;
        });
        return proxy(User.class, (self, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "data" -> data;
            default -> DEFAULT;
        });
    }

    private static Map<UUID, Collection<Node>> search(NodeMatcher<?> matcher) {
        Map<UUID, Collection<Node>> found = new HashMap<>();
        users.forEach((id, nodes) -> {
            List<Node> hits = new ArrayList<>();
            for (Node n : nodes) {
                if (!n.hasExpired() && matcher.test(n)) hits.add(n);
            }
            if (!hits.isEmpty()) found.put(id, hits);
        });
        return found;
    }

    /** A node builder: group(name) or permission(name), value, expiry(duration), build. */
    private static <B> B builder(Class<B> type, Class<? extends Node> nodeType) {
        var state = new Object() {
            String key;
            boolean value = true;
            Instant expiry;
        };
        return proxy(type, (self, m, a) -> {
            switch (m.getName()) {
                case "group" -> state.key = "group." + ((String) a[0]).toLowerCase(Locale.ROOT);
                case "permission" -> state.key = (String) a[0];
                case "value" -> state.value = (Boolean) a[0];
                case "expiry" -> {
                    if (!(a[0] instanceof TemporalAmount duration)) return DEFAULT;
                    // LuckPerms keeps expiry times in whole epoch seconds.
                    state.expiry = Instant.ofEpochSecond(Instant.now().plus(duration).getEpochSecond());
                }
                case "build" -> {
                    return node(nodeType, state.key, state.value, state.expiry);
                }
                default -> {
                    return DEFAULT;
                }
            }
            return self;
        });
    }

    private static Node node(Class<? extends Node> type, String key, boolean value, Instant expiry) {
        return proxy(type, (self, m, a) -> switch (m.getName()) {
            case "getKey", "getPermission" -> key;
            case "getGroupName" -> key.substring("group.".length());
            case "getValue" -> value;
            case "hasExpiry" -> expiry != null;
            case "getExpiry" -> expiry;
            case "hasExpired" -> expiry != null && expiry.isBefore(Instant.now());
            case "toString" -> key;
            default -> DEFAULT;
        });
    }

    private interface Handler {
        Object call(Object self, Method method, Object[] args) throws Throwable;
    }

    /** An instance of the interface whose members the handler answers; the rest are defaults or unsupported. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler ih = (self, m, a) -> {
            Object[] args = a == null ? new Object[0] : a;
            Object r = handler.call(self, m, args);
            if (r != DEFAULT) return r;
            if (m.isDefault()) return InvocationHandler.invokeDefault(self, m, a);
            return switch (m.getName()) {
                // Proxies compare by identity, so two nodes built with the same key, value and
                // expiry are unequal here, while LuckPerms nodes compare by content.
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName();
                // Members no handler answers, such as the group manager or event bus on the
                // LuckPerms object, throw here, where real LuckPerms implements them.
                default -> throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName()
                        + "." + m.getName());
            };
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, ih);
    }
}
