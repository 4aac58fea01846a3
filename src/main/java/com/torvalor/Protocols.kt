/*
 * Holds string constants naming tunnel protocols, reachable through the companion object without
 * creating an instance.
 */
package com.torvalor

class Protocols {
    companion object {
      const val OpenVPN = "openvpn"
      const val SSTP = "sstp"
      const val SS_2022 = "ss2022"
      const val VLESS_WS = "vless-ws"
      const val REALITY = "reality"
      const val HYSTERIA_2 = "hysteria2"
      const val SIGN_BOX = "sign-box"
    }
}
