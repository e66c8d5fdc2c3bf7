// Stand-in for com.Polarice3.Goety.common.entities.hostile.BroodMother (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.hostile;

public class BroodMother {
}
