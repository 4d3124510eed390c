// Stand-in for Forge's event base class (Forge cannot be had here; see README).
package net.minecraftforge.eventbus.api;

public class Event {
}
