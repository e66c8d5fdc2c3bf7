// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityToken (host type; carries the capability type as a subclass's type argument).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Made as an anonymous subclass, {@code new CapabilityToken<X>() {}}, so X can be read back. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    String getType() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("CapabilityToken must be made as new CapabilityToken<Type>() {}");
        }
        Type arg = parameterized.getActualTypeArguments()[0];
        return arg instanceof ParameterizedType inner ? inner.getRawType().getTypeName() : arg.getTypeName();
    }
}
