/*
 * Describes the state of each dependency package as a group of unmet requirements. An empty group
 * list, or groups with no requirements, means everything is in place.
 */
package com.garrobex.concierge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of the packages the app depends on, one group per package, each listing its unmet
 * dependencies.
 */
public class DependencyReport {

    private final List<DependencyGroup> groups;

    DependencyReport(List<DependencyGroup> groups) {
        // Copied and wrapped, so the list of groups cannot change after construction.
        this.groups = Collections.unmodifiableList(new ArrayList<DependencyGroup>(groups));
    }

    /**
     * @return true when every package is in place, so only the services themselves (their
     *         permissions) remain to be checked.
     */
    public boolean requiresServiceCheck() {
        // Stops at the first group that has an unmet requirement; with no groups at all the answer
        // is true.
        for (DependencyGroup group : groups) {
            if (!group.getDependencies().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<DependencyGroup> getGroups() {
        return groups;
    }

    public static class DependencyGroup {
        public final String packageName;
        public final String displayName;
        private final boolean installed;
        private final boolean disabled;
        private final boolean stopped;
        /**
         * Filled only by the constructor, but returned as is by getDependencies.
         */
        private final List<Dependency> dependencies = new ArrayList<Dependency>();

        DependencyGroup(String packageName, String displayName, boolean installed, boolean disabled,
                        boolean stopped) {
            this.packageName = packageName;
            this.displayName = displayName;
            this.installed = installed;
            this.disabled = disabled;
            this.stopped = stopped;
            // At most one requirement is recorded: "installed" when the package is absent,
            // otherwise "enabled" when it is disabled. For example, installed and disabled gives
            // ["enabled"]. A stopped package adds nothing; it shows only in isStarted.
            if (!installed) {
                dependencies.add(new Dependency(packageName, "installed"));
            } else if (disabled) {
                dependencies.add(new Dependency(packageName, "enabled"));
            }
        }

        /**
         * False for an installed package in the stopped state (never launched, or force-stopped),
         * whose services do not run until the user lets it start.
         */
        public boolean isStarted() {
            return !stopped;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public List<Dependency> getDependencies() {
            return dependencies;
        }
    }
}
