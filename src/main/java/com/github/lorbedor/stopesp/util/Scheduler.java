/*
 * Picks either Folia's region-aware schedulers or the classic Bukkit scheduler once, when the
 * class loads. Each method wraps the chosen scheduler's handle in the small Task interface, so
 * callers can cancel without knowing which runtime is active. Both branches take the same
 * arguments. Without Folia, the entity and region variants fall back to a plain main-thread task.
 */
package com.github.lorbedor.stopesp.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler {

    /**
     * Either class name counts as Folia. Because isClassPresent catches Throwable, a linkage error
     * during loading also reads as not Folia.
     */
    private static final boolean IS_FOLIA = isClassPresent("io.papermc.paper.threadedregions.RegionConfiguration")
        || isClassPresent("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Having a single method lets a method reference such as task::cancel, or an empty lambda,
     * serve as the handle.
     */
    public interface Task {
        void cancel();
    }

    public static Task run(Plugin plugin, Runnable runnable) {
        if (IS_FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, runnable);
            // GlobalRegionScheduler.execute returns no handle, so cancel on the returned Task does
            // nothing and the runnable cannot be stopped.
            return () -> {};
        } else {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
    }

    public static Task runAsync(Plugin plugin, Runnable runnable) {
        if (IS_FOLIA) {
            ScheduledTask task = Bukkit.getAsyncScheduler().runNow(plugin, t -> runnable.run());
            return task::cancel;
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return task::cancel;
        }
    }

    public static Task runLater(Plugin plugin, Runnable runnable, long ticks) {
        if (IS_FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> runnable.run(), ticks);
            return task::cancel;
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks);
            return task::cancel;
        }
    }

    public static Task runLaterAsync(Plugin plugin, Runnable runnable, long ticks) {
        if (IS_FOLIA) {
            // Folia's async scheduler works in wall-clock time, so ticks are converted at 50 ms
            // each (20 ticks per second); for example, 40 ticks becomes 2000 ms.
            ScheduledTask task = Bukkit.getAsyncScheduler().runDelayed(
                plugin, 
                t -> runnable.run(), 
                ticks * 50L, 
                TimeUnit.MILLISECONDS
            );
            return task::cancel;
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, ticks);
            return task::cancel;
        }
    }

    public static Task runTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        if (IS_FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, 
                t -> runnable.run(), 
                delay, 
                period
            );
            return task::cancel;
        } else {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
            return task::cancel;
        }
    }

    public static Task runEntity(Plugin plugin, Entity entity, Runnable runnable) {
        if (IS_FOLIA) {
            // The null argument is the retired callback, so nothing extra runs if the entity is
            // removed before the task starts.
            ScheduledTask task = entity.getScheduler().run(plugin, t -> runnable.run(), null);
            return task::cancel;
        } else {
            // The entity is ignored here, and the runnable simply runs on the next main-thread
            // tick.
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
    }

    public static Task runRegion(Plugin plugin, Location location, Runnable runnable) {
        if (IS_FOLIA) {
            ScheduledTask task = Bukkit.getRegionScheduler().run(plugin, location, t -> runnable.run());
            return task::cancel;
        } else {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
    }
}
