package com.rallerio.sstp_connect.sstp_connect.preference

/**
 * Preference keys of the SSTP client. Each value is stored under its name.
 */
enum class OscPrefKey {
    ROOT_STATE,
    HOME_HOSTNAME,
    HOME_USERNAME,
    HOME_PASSWORD,
    HOME_STATUS,
    SSL_PORT,
    SSL_DO_VERIFY,
    SSL_DO_SELECT_SUITES,
    SSL_SUITES,
    ROUTE_DO_ENABLE_APP_BASED_RULE,
    ROUTE_ALLOWED_APPS,
    ROUTE_BYPASS_APPS,
}
