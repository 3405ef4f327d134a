package pl.evtara.bellgate.vip;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Miekki most do LuckPerms — nadaje / odbiera serwerowa range VIP czasowo.
 * Czasowosc realizowana przez wbudowany mechanizm wygasania nodow (Duration).
 */
public class LuckPermsHook {

    private final LuckPerms lp;
    private final Logger log;

    private LuckPermsHook(LuckPerms lp, Logger log) {
        this.lp = lp;
        this.log = log;
    }

    /** Zwraca hook lub null gdy LuckPerms niedostepny. */
    public static LuckPermsHook tryHook(Logger log) {
        RegisteredServiceProvider<LuckPerms> rsp = Bukkit.getServicesManager()
                .getRegistration(LuckPerms.class);
        if (rsp == null) {
            log.warning("[VIP] LuckPerms nie wykryty - serwerowa ranga VIP bedzie nieaktywna.");
            return null;
        }
        // The provider is fetched once and kept for the life of this hook.
        return new LuckPermsHook(rsp.getProvider(), log);
    }

    /**
     * Nadaje range VIP do {@code untilMillis} oraz uprawnienia ekosystemu.
     *
     * @param uuid  gracz
     * @param group grupa VIP do przypisania
     * @param untilMillis epoka ms konca waznosci
     * @param ecosystemPermissions uprawnienia ekosystemu do wlaczenia
     */
    public void addVip(UUID uuid, String group, long untilMillis, List<String> ecosystemPermissions) {
        // Expiry is measured from now. For example, untilMillis 10 000 ms ahead gives a 10 s node.
        // A deadline that is now or past grants nothing.
        long ms = untilMillis - System.currentTimeMillis();
        if (ms <= 0) return;
        Duration expiry = Duration.ofMillis(ms);

        // modifyUser is asynchronous. This method returns before the change is saved, and failures
        // reach only the log.
        lp.getUserManager().modifyUser(uuid, user -> {
            // 1) wyczysc stare wpisy VIP (grupa + ekosystem)
            user.data().clear(n -> isManagedNode(n, group, ecosystemPermissions));

            // 2) dopisz range z czasowym wygasaniem
            user.data().add(InheritanceNode.builder(group).expiry(expiry).build());

            // 3) uprawnienia ekosystemu jako wygasalne nody permisyjne
            for (String perm : ecosystemPermissions) {
                // Null or blank entries in the permission list are skipped.
                if (perm == null || perm.isBlank()) continue;
                user.data().add(PermissionNode.builder(perm.trim())
                        .value(true).expiry(expiry).build());
            }
        }).exceptionally(ex -> {
            log.warning("[VIP] Blad nadawania VIP w LuckPerms: " + ex.getMessage());
            return null;
        });
    }

    /** Zwraca UUID-y wszystkich userow majacych wpis InheritanceNode na dana grupe. */
    public Set<UUID> getGroupMembers(String group) {
        try {
            // Matches on the node key only, so both expiring and permanent memberships of the
            // group are returned.
            NodeMatcher<InheritanceNode> matcher = NodeMatcher.key(InheritanceNode.builder(group).build());
            Map<UUID, ? extends Collection<InheritanceNode>> res =
                    lp.getUserManager().searchAll(matcher).get();
            return new HashSet<>(res.keySet());
        } catch (Exception ex) {
            log.warning("[VIP] Blad odczytu czlonkow grupy z LuckPerms: " + ex.getMessage());
            // Any failure, interruption included, yields an empty set rather than null.
            return Collections.emptySet();
        }
    }

    /** Zdejmuje range i uprawnienia ekosystemu. */
    public void removeVip(UUID uuid, String group, List<String> ecosystemPermissions) {
        lp.getUserManager().modifyUser(uuid, user ->
                user.data().clear(n -> isManagedNode(n, group, ecosystemPermissions))
        ).exceptionally(ex -> {
            log.warning("[VIP] Blad odbierania VIP w LuckPerms: " + ex.getMessage());
            return null;
        });
    }

    /** Czy dany node jest tym, co my nadajemy (range lub uprawnienie ekosystemu). */
    private boolean isManagedNode(Node node, String group,
                                  List<String> ecosystemPermissions) {
        if (node instanceof InheritanceNode in) {
            // The group name is compared ignoring case. Any inheritance node for the group is
            // removed, including ones addVip did not add.
            return in.getGroupName().equalsIgnoreCase(group);
        }
        if (node instanceof PermissionNode pn) {
            // Permissions are matched case-insensitively against the list. A null list entry never
            // matches.
            String key = pn.getPermission().toLowerCase(Locale.ROOT);
            for (String perm : ecosystemPermissions) {
                if (perm != null && perm.equalsIgnoreCase(key)) return true;
            }
        }
        return false;
    }
}
