// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** The archetype with no components: a query that every entity matches. */
public class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {

    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() {
        return new Archetype<>();
    }
}
