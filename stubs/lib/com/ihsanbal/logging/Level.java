// Stand-in for the LoggingInterceptor library (not served by any registry; see README): how much
// of each call is logged.
package com.ihsanbal.logging;

public enum Level {
    NONE, BASIC, HEADERS, BODY
}
