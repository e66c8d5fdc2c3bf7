// Stand-in for the Goety mod's com.Polarice3.Goety.common.capabilities.lichdom.ILichdom (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.capabilities.lichdom;

public interface ILichdom {
    boolean getLichdom();

    void setLichdom(boolean lichdom);
}
