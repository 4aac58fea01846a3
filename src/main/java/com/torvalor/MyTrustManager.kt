/*
 * Wraps the X509TrustManager built from a Ktor TLS configuration and forwards client checks,
 * server checks and the accepted-issuer list to it unchanged, so trust decisions come from that
 * configuration.
 */
package com.torvalor

import android.net.http.X509TrustManagerExtensions
import io.ktor.network.tls.TLSConfigBuilder
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class MyTrustManager(private val config: TLSConfigBuilder) : X509TrustManager {
    /**
     * The configuration is built once, when this object is created, and delegate keeps the trust
     * manager from that build.
     */
    private val delegate: X509TrustManager = config.build().trustManager
    private val extensions: X509TrustManagerExtensions = X509TrustManagerExtensions(delegate)
    
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkServerTrusted(chain, authType)
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

 }
