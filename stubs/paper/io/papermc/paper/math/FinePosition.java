// Stand-in of the Paper API, for running the plugin here: not the real API.
package io.papermc.paper.math;

public interface FinePosition extends Position {
}
