// Stand-in for com.Polarice3.Goety.common.entities.ai.MinionFollowGoal (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ai;

public class MinionFollowGoal {
}
