// Stand-in for com.Polarice3.Goety.common.entities.ally.golem.AbstractGolemServant (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.ally.golem;

public class AbstractGolemServant {
}
