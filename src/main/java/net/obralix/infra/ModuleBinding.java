package net.obralix.infra;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the module interface and the client interface of an Android service or receiver
 * implementing a module.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleBinding {
    /**
     * The module interface implemented by the annotated component.
     */
    public Class<? extends ModuleApi> value();

    /**
     * The client interface used for callbacks from that module.
     */
    public Class<? extends ClientInterface> client();
}
