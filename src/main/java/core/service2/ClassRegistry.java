/*
 * Maps check names to check classes and group names to lists of check classes, building each map
 * once on first access.
 */
package core.service2;

import core.service.config.CompanyCheck;
import core.service.config.ServerSessionCheck;
import core.service.config.TefLock;
import core.service.config.TerminalCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassRegistry {
    private static Map<String, Class<?>> classesByName;
    private static Map<String, List<Class<?>>> groupsByName;

    /**
     * Builds the map on first use. initClassesByName returns early if another thread has already
     * built it.
     */
    public static Map<String, Class<?>> getClassesByName() {
        if (classesByName == null) {
            initClassesByName();
        }
        return classesByName;
    }

    public static Map<String, List<Class<?>>> getGroupsByName() {
        if (groupsByName == null) {
            initGroupsByName();
        }
        return groupsByName;
    }

    /**
     * The synchronized method and the null check together ensure the map is built only once.
     */
    public synchronized static void initClassesByName() {
        if (classesByName != null) {
            return;
        }
        classesByName = new HashMap<>();
        classesByName.put("session", ServerSessionCheck.class);
        classesByName.put("company", CompanyCheck.class);
        classesByName.put("link", TerminalCheck.class);
        // TefLock is reachable by its name only, because it is not part of the "private" group.
        classesByName.put("tef", TefLock.class);
    }

    /**
     * The "private" group holds three classes: ServerSessionCheck, CompanyCheck and TerminalCheck.
     */
    public synchronized static void initGroupsByName() {
        if (groupsByName != null) {
            return;
        }
        groupsByName = new HashMap<>();
        List<Class<?>> privateGroup = new ArrayList<>();
        privateGroup.add(ServerSessionCheck.class);
        privateGroup.add(CompanyCheck.class);
        privateGroup.add(TerminalCheck.class);
        groupsByName.put("private", privateGroup);
    }
}
