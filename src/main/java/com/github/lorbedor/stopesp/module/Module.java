package com.github.lorbedor.stopesp.module;

/**
 * Interface for plugin modules such as AntiXray and AntiESP.
 */
public interface Module {

    String getName();

    void onEnable();

    void onDisable();

    boolean isEnabled();
}
