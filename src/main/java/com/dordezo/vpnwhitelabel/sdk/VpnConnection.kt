/*
 * Declares VpnConnection as an empty class with no members or state.
 */
package com.dordezo.vpnwhitelabel.sdk

class VpnConnection {

}
