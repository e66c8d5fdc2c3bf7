// Stand-in for com.Polarice3.Goety.common.entities.ally.Summoned (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally;

public class Summoned {
    public static class FollowOwnerGoal {
    }
}
