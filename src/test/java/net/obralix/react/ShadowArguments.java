// Stand-in for the native (JNI) maps and arrays of React Native's bridge: Arguments.createMap and
// createArray build WritableNativeMap/WritableNativeArray, whose library (libreactnativejni) can't be
// loaded on the JVM. This shadow hands out React Native's own Java-only map and array instead; every
// other Arguments method runs as shipped.
package net.obralix.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
