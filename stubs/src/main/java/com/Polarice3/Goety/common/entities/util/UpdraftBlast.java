// Stand-in for com.Polarice3.Goety.common.entities.util.UpdraftBlast (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.entities.util;

public class UpdraftBlast {
}
