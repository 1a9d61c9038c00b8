// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

/** The key under which a store keeps one kind of component. */
public class ComponentType<ECS_TYPE, T> {
}
