// Stand-in for net.minecraft.commands.CommandSource (host/library type; who receives the messages of a command).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** A source that receives nothing. */
    CommandSource NULL = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }
    };

    void m_213846_(Component message);

    /** Whether success messages are shown. */
    boolean m_6999_();

    /** Whether failure messages are shown. */
    boolean m_7028_();
}
