/*
 * Stand-in for the device's NFC stack: android.nfc.tech.BasicTagTechnology as on a phone, where
 * connect(), reconnect(), close() and isConnected() go through the tag's INfcTag service (here
 * the in-memory tag of stubs.nfc.StubTag). It replaces Robolectric's own shadow, which only
 * flips a flag and never tells the Tag which technology is connected.
 */
package stubs.robolectric;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowBasicTagTechnology {

    @RealObject
    private Object realTech;

    @Implementation
    protected void connect() throws IOException {
        reflector(TechReflector.class, realTech).connect();
    }

    @Implementation
    protected void reconnect() throws IOException {
        reflector(TechReflector.class, realTech).reconnect();
    }

    @Implementation
    protected void close() throws IOException {
        reflector(TechReflector.class, realTech).close();
    }

    @Implementation
    protected boolean isConnected() {
        return reflector(TechReflector.class, realTech).isConnected();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TechReflector {
        @Direct
        void connect() throws IOException;

        @Direct
        void reconnect() throws IOException;

        @Direct
        void close() throws IOException;

        @Direct
        boolean isConnected();
    }
}
