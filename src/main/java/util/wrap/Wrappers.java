/*
 * Wraps a BaseCollections value through SynchronizedWrapper.of and returns WrapperBase's empty
 * value; both methods only forward to those helpers.
 */
package util.wrap;

import util.wrap.BaseCollections;

/**
 * Static helpers around {@link BaseCollections} values.
 */
public final class Wrappers extends WrapperBase {
    public static <T> BaseCollections<T> wrap(final BaseCollections<? super T> collection) {
        return SynchronizedWrapper.of(collection);
    }

    public static Object emptyValue() {
        return WrapperBase.empty();
    }
}
