// Stand-in for snownee.jade.api.IWailaClientRegistration (host/library type; only what the mod uses).
package snownee.jade.api;

public class IWailaClientRegistration {
}
