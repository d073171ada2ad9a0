package com.dalromex.fonup.features.tunnel;

/**
 * Tunnel through PJSIPManager.initNewTunnel; not selected in this build.
 */
public class TunnelHandler implements ITunnelHandler {
}
