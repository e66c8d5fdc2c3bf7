// Stand-in for net.minecraft.gametest.framework.GameTest (host/library type; only what the mod uses).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The structure template the test runs in. */
    String m_177046_() default "";

    String templateNamespace() default "";
}
