/*
 * Replaces Robolectric's receiver registration on ContextImpl so a receiver declared inside a
 * screen is handed that screen as its context. registerReceiver finds the screen through the
 * receiver's outer-instance field, wraps the receiver in a forward that calls onReceive with the
 * screen, and registers the forward with ShadowInstrumentation under the screen. The forwards map
 * lets unregisterReceiver remove the forward in place of the receiver. Receivers without an outer
 * Context go through the default shadow unchanged.
 */
package com.prirovio.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host as on a device: a receiver registered by a screen is handed that screen in onReceive,
 * not the ContextImpl under it. Other receivers (the manifest's) are registered as Robolectric does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class OuterContextShadow extends ShadowContextImpl {

    /** Robolectric hands a receiver the sender's context: a screen's is registered behind a forward. */
    private static final Map<BroadcastReceiver, BroadcastReceiver> forwards = new WeakHashMap<>();

    /**
     * Robolectric gives every screen the application's ContextImpl, so the screen that registers a
     * receiver is found as the receiver's enclosing instance (the receivers are the screens'
     * inner classes); null for other receivers.
     */
    private static Context registeringScreen(BroadcastReceiver receiver) {
        // Walks up the class chain because the outer-instance field may be declared by a
        // superclass, as when the receiver is an anonymous subclass of an inner class.
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Java names an inner class's reference to its outer instance this$0, this$1 and
                // so on; the first such field typed as a Context is returned.
                if (f.getName().startsWith("this$") && Context.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    try {
                        return (Context) f.get(receiver);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        return null;
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Each shorter overload routes to the five-argument form with a null permission and
        // handler and flags 0 where not given.
        return registerReceiver(receiver, filter, null, null, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, null, null, flags);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return registerReceiver(receiver, filter, permission, handler, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        Context outer = registeringScreen(receiver);
        // A receiver with no outer Context is registered as Robolectric normally does.
        if (outer == null) return super.registerReceiver(receiver, filter, permission, handler, flags);
        BroadcastReceiver forward = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The context Robolectric passes is dropped in favour of the screen captured at
                // registration.
                receiver.onReceive(outer, intent);
            }
        };
        // Keyed by the original receiver so unregisterReceiver can find the forward; the weak keys
        // let the entry go once the receiver is no longer referenced.
        forwards.put(receiver, forward);
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // ShadowInstrumentation's registerReceiver variant that takes a Context is reached by
            // reflection, registering the forward under the screen.
            Method register = ShadowInstrumentation.class.getDeclaredMethod("registerReceiver", BroadcastReceiver.class,
                    IntentFilter.class, String.class, Handler.class, int.class, Context.class);
            register.setAccessible(true);
            return (Intent) register.invoke(instrumentation, forward, filter, permission, handler, flags, outer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        // A receiver registered without a forward has no entry here, so the receiver itself is
        // unregistered.
        BroadcastReceiver forward = forwards.remove(receiver);
        try {
            Method unregister = ShadowInstrumentation.class.getDeclaredMethod("unregisterReceiver", BroadcastReceiver.class);
            unregister.setAccessible(true);
            unregister.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), forward != null ? forward : receiver);
        } catch (InvocationTargetException e) {
            // The cause is rethrown so the caller sees the exception the unregister raised rather
            // than a reflective wrapper.
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
