// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component.query;

public interface Query<ECS_TYPE> {
}
