// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

/** One entity of a store; its components are kept by the store. */
public class Ref<ECS_TYPE> {
}
