// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component.dependency;

/** An ordering rule of a system. */
public class Dependency<ECS_TYPE> {
}
