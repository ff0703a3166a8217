// Stand-in for the Parse Android SDK's @ParseClassName (com.parse): names the stored class of a
// ParseObject subclass. Written from how the app uses it.
package com.parse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParseClassName {
    String value();
}
