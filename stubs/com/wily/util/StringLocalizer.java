/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * the agent's message localizer, handed to configuration properties; messages here are not localized.
 */
package com.wily.util;

public class StringLocalizer {
}
