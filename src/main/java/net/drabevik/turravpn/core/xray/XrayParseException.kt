/*
 * A plain Exception subclass that carries only a message.
 */
package net.drabevik.turravpn.core.xray

class XrayParseException(message: String) : Exception(message)
