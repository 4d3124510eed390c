/*
 * Routes client-side Forge events to ClientRuntimeMonitor: end-of-tick updates, per-frame GUI
 * rendering, and function-key presses. Only the press action is handled, so releases and key
 * repeats are ignored. F8, F9 and F10 call the monitor's profile-cycle, HUD-toggle and
 * HUD-position handlers.
 */
package com.brilarel.simpleoptimizer.client;

import com.brilarel.simpleoptimizer.SimpleOptimizer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = SimpleOptimizer.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientForgeEvents {
    /**
     * GLFW key codes and action value, compared directly against the raw values carried by the
     * input event.
     */
    private static final int GLFW_KEY_F8 = 297;
    private static final int GLFW_KEY_F9 = 298;
    private static final int GLFW_KEY_F10 = 299;
    private static final int GLFW_PRESS = 1;

    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; filtering to END makes the monitor run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientRuntimeMonitor.onClientTick();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        ClientRuntimeMonitor.onFrame(event);
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (event.getAction() != GLFW_PRESS) return;
        if (event.getKey() == GLFW_KEY_F8) ClientRuntimeMonitor.cycleProfile();
        else if (event.getKey() == GLFW_KEY_F9) ClientRuntimeMonitor.toggleHud();
        else if (event.getKey() == GLFW_KEY_F10) ClientRuntimeMonitor.cycleHudPosition();
    }
}
