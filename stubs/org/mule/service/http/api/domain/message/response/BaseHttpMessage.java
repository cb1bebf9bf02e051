/*
 * Stand-in for the Mule 4 runtime (org.mule, served by no registry reached here):
 * an HTTP message.
 */
package org.mule.service.http.api.domain.message.response;

public abstract class BaseHttpMessage extends BaseMessageWithHeaders {
}
