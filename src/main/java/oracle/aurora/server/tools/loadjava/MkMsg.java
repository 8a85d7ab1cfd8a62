/*
 * Shares one message maker across the load tool.
 */
package oracle.aurora.server.tools.loadjava;

import oracle.aurora.util.msg.Msg;

/**
 * The load tool's message maker.
 */
class MkMsg {
  static final Msg mkMsg = new Msg();
}
