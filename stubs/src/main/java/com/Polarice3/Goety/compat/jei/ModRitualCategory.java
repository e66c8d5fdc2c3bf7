// Stand-in for the Goety mod's com.Polarice3.Goety.compat.jei.ModRitualCategory (other mod; only what this add-on uses).
package com.Polarice3.Goety.compat.jei;

/** Named only as a target of the add-on's mixins; the JEI page itself is not rebuilt. */
public class ModRitualCategory {
}
