// Stand-in for com.Polarice3.Goety.common.research.ResearchList (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.research;

public class ResearchList {
}
