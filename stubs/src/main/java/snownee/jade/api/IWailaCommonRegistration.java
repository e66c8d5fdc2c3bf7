// Stand-in for snownee.jade.api.IWailaCommonRegistration (host/library type; only what the mod uses).
package snownee.jade.api;

public class IWailaCommonRegistration {
}
