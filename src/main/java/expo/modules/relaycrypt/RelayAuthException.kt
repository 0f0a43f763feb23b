/*
 * Coded error ERR_RELAY_AUTH, with no cause, for unauthenticated transfers.
 */
package expo.modules.relaycrypt

import expo.modules.kotlin.exception.CodedException

class RelayAuthException :
  CodedException("ERR_RELAY_AUTH", "the transfer did not authenticate", null)
