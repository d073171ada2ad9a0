package com.dalromex.fonup.features.tunnel;

/**
 * SIP over a tunnel.
 */
public interface ITunnelHandler {
}
