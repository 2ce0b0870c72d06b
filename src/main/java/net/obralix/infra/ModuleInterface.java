package net.obralix.infra;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares the module and client interfaces of an Android component. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleInterface {
    Class<? extends IModule> value();
    /**
     * This must be the client interface that the component's callers register against.
     */
    Class<? extends IClient> client();
}
