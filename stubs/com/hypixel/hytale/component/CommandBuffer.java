// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
}
