// Small stand-in for the ActiveAndroid ORM library (see README), written for this project:
// it implements only the members the app uses, on top of android.database.sqlite.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a Model subclass to a table; id names its INTEGER PRIMARY KEY AUTOINCREMENT column. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();

    String id() default "Id";
}
