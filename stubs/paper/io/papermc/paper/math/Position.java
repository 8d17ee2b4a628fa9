// Stand-in of the Paper API, for running the plugin here: not the real API.
package io.papermc.paper.math;

public interface Position {
    double x();

    double y();

    double z();
}
