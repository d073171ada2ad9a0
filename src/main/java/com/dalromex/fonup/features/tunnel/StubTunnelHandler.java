package com.dalromex.fonup.features.tunnel;

/**
 * No tunnel.
 */
public class StubTunnelHandler implements ITunnelHandler {
}
