// Stand-in for com.aizistral.enigmaticlegacy.config.OmniconfigHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.config;

public class OmniconfigHandler {
}
