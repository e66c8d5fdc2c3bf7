// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot (host type; one int a menu keeps in step).
package net.minecraft.world.inventory;

/**
 * Unlike the game's DataSlot, no last-synced value or change flag is kept here.
 */
public abstract class DataSlot {
    public abstract int m_6501_();

    public abstract void m_6422_(int value);

    public static DataSlot m_39401_() {
        return new DataSlot() {
            private int value;

            @Override
            public int m_6501_() {
                return this.value;
            }

            @Override
            public void m_6422_(int value) {
                this.value = value;
            }
        };
    }

    public static DataSlot m_39406_(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int m_6501_() {
                return data.m_6413_(index);
            }

            @Override
            public void m_6422_(int value) {
                data.m_8050_(index, value);
            }
        };
    }
}
