// Stand-in for Jade's snownee.jade.api.IWailaPlugin (other mod's API; only what the mod uses).
package snownee.jade.api;

/** A Jade plugin; Jade calls each hook once while it loads. */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
