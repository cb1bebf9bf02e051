/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * constants of business-transaction definitions. The value of the prefix is this stand-in's own.
 */
package com.wily.introscope.spec.agent.bizdef;

public class KBizDefConstants {
    /** Prefix of an X-WTG-Info header value whose rest is a query string. */
    public static final String kBizXWTGINFOHeaderStartValue = "wtg:";

    private KBizDefConstants() {
    }
}
