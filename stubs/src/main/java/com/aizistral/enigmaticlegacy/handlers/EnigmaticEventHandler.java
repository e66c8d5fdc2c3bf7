// Stand-in for com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.handlers;

public class EnigmaticEventHandler {
}
