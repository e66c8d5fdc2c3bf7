// Stand-in for com.aizistral.enigmaticlegacy.config.EtheriumConfigHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.config;

public class EtheriumConfigHandler {
}
