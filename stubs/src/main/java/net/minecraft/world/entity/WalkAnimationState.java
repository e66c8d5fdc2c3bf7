// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState (host type; only what the mod uses).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267566_(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    public float m_267590_(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float m_267711_(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
