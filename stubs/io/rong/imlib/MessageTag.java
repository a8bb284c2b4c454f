// Stand-in for the RongCloud IM SDK: the tag that names a message type on the wire.
package io.rong.imlib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MessageTag {
    String value();
}
