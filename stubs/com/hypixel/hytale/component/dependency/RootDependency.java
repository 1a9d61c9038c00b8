// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Runs the system after all others. */
public class RootDependency<ECS_TYPE> extends Dependency<ECS_TYPE> {

    public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
