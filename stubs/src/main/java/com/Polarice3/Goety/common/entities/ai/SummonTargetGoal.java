// Stand-in for com.Polarice3.Goety.common.entities.ai.SummonTargetGoal (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ai;

public class SummonTargetGoal {
}
