/* Stand-in for the Facebook SDK 3 (not rebuilt: a sign-in and posting service). */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
