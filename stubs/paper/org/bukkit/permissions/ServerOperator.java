// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
