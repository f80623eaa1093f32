package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanviza.Constants;
import com.lanviza.config.SdkConfig;
import com.lanviza.events.Event;
import com.lanviza.modules.capture.SecureViewRegistry;
import com.lanviza.upload.EventSink;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records touches on the app's root windows as events of type 26 (action, x, y, touched view
 * class and id). A window's callback is wrapped once; roots without a window get a touch
 * listener chained in front of their own.
 */
public class WindowEventInterceptor {

    public static final int TOUCH_EVENT_TYPE = 26;

    /**
     * The recording state of one hooked window. A paused state records nothing. NONE is attached
     * to no window, so it never records whether paused or not.
     */
    public static class State {
        /**
         * Volatile because update and pause may run on a different thread than the touch dispatch
         * that reads these fields.
         */
        private volatile boolean paused = false;
        private volatile EventSink sink;
        private volatile SecureViewRegistry registry;

        State(EventSink sink, SecureViewRegistry registry) {
            this.sink = sink;
            this.registry = registry;
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        public boolean isPaused() {
            return paused;
        }

        // a later scan hands in the current session's sink and secure views
        void update(EventSink sink, SecureViewRegistry registry) {
            this.sink = sink;
            this.registry = registry;
        }

        /**
         * Queues down and up touches; never throws into the app's touch dispatch.
         */
        void record(View root, MotionEvent event) {
            try {
                // Read once, so a concurrent update cannot swap the sink between the null check
                // and addEvent.
                final EventSink target = sink;
                final int action = event.getActionMasked();
                // Only down and up are kept; moves, cancels and extra-pointer events are dropped.
                if (paused || target == null || root == null
                        || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
                    return;
                }
                // Raw coordinates are screen-relative, matching getLocationOnScreen in
                // findTouchedView. Fractions are truncated.
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                final View touched = findTouchedView(root, x, y);

                // Room for the at most five entries without a resize.
                Map<String, Object> data = new HashMap<>(8);
                data.put("action", action);
                if (touched != null) {
                    data.put("view", touched.getClass().getName());
                    data.put("id", touched.getId());
                }
                // The position is kept when no view is found, and dropped only when the touched
                // view lies in a secure tree.
                if (touched == null || !isSecure(touched)) {
                    data.put("x", x);
                    data.put("y", y);
                }
                target.addEvent(new Event(TOUCH_EVENT_TYPE, data));
            } catch (Throwable t) {
                Log.d(Constants.TAG, "Could not record touch: " + t);
            }
        }

        // secure views give away no position
        private boolean isSecure(View view) {
            final SecureViewRegistry hidden = registry;
            return hidden != null && hidden.isHiddenInTree(view);
        }
    }

    /**
     * Its sink is null, so record returns at once. scan hands it out whenever hooking fails.
     */
    public static final State NONE = new State(null, null);

    // hooked windows (or windowless roots) and their states; weak so closed windows drop out
    private static final Map<Object, State> hooked = new WeakHashMap<>();

    /**
     * Hooks the root's window on the first scan and returns its state; later scans of the same
     * window return that state, now writing to the given sink. NONE when nothing can be hooked.
     */
    public static State scan(View root, EventSink sink, SdkConfig config, SecureViewRegistry registry) {
        if (root == null) {
            return NONE;
        }
        final Window window = findWindow(root);
        // A windowless root is its own key.
        final Object key = window != null ? window : root;
        // WeakHashMap is not thread-safe, so every access holds its lock.
        synchronized (hooked) {
            State state = hooked.get(key);
            // Wrapping a second time would record each touch once per wrapper, so the existing
            // state is reused.
            if (state != null) {
                state.update(sink, registry);
                return state;
            }
            state = new State(sink, registry);
            final boolean done = window != null ? wrapCallback(window, state) : chainTouchListener(root, state);
            // Nothing is stored on failure, so the next scan of this root tries again.
            if (!done) {
                return NONE;
            }
            hooked.put(key, state);
            return state;
        }
    }

    /**
     * The window whose decor view is the root: found in a Window field of the root's class (the
     * decor view's own reference) or through the Activity the root's context wraps.
     */
    private static Window findWindow(View root) {
        // Stops before View itself, so only fields declared by the root's class and its
        // superclasses below View are searched.
        for (Class<?> c = root.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Window.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Window window = (Window) field.get(root);
                    // peekDecorView does not create a decor view. The identity check rejects a
                    // field holding some other window.
                    if (window != null && window.peekDecorView() == root) {
                        return window;
                    }
                } catch (Throwable ignored) {
                    // try the next field
                }
            }
        }
        Context context = root.getContext();
        // Unwraps context wrappers up to the first Activity, and only that Activity's window is
        // checked.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                return window != null && window.peekDecorView() == root ? window : null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Replaces the window's callback with a proxy that records dispatchTouchEvent and forwards
     * every call to the original callback.
     */
    private static boolean wrapCallback(final Window window, final State state) {
        final Window.Callback original = window.getCallback();
        if (original == null) {
            return false;
        }
        Window.Callback wrapper = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // equals is answered by identity; forwarding it would compare the original
                        // callback with the proxy.
                        if ("equals".equals(method.getName()) && args != null && args.length == 1) {
                            return proxy == args[0];
                        }
                        // Recorded before forwarding, so the touch is kept even when the app's
                        // dispatch throws. The decor view is looked up at each touch rather than
                        // held.
                        if ("dispatchTouchEvent".equals(method.getName()) && args != null && args[0] instanceof MotionEvent) {
                            state.record(window.peekDecorView(), (MotionEvent) args[0]);
                        }
                        try {
                            // args is null for methods without parameters, which Method.invoke
                            // accepts.
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the callback's own exception instead of the reflection
                            // wrapper.
                            throw e.getCause();
                        }
                    }
                });
        window.setCallback(wrapper);
        return true;
    }

    /**
     * For roots without a window: a touch listener that records, then hands the touch to the
     * root's previous listener. A view group's listener only sees touches no child consumed.
     */
    private static boolean chainTouchListener(View root, final State state) {
        try {
            // View has no getter for its touch listener, so the current one is read reflectively
            // before setOnTouchListener replaces it.
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(root);
            View.OnTouchListener previous = null;
            // mListenerInfo stays null until some listener is set, and then there is no previous
            // touch listener.
            if (info != null) {
                Field listenerField = info.getClass().getDeclaredField("mOnTouchListener");
                listenerField.setAccessible(true);
                previous = (View.OnTouchListener) listenerField.get(info);
            }
            final View.OnTouchListener next = previous;
            final WeakReference<View> rootRef = new WeakReference<>(root);
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // record returns early once the root has been collected.
                    state.record(rootRef.get(), event);
                    // Returns true only when the previous listener consumed the touch; otherwise
                    // the view's own onTouchEvent still runs.
                    return next != null && next.onTouch(v, event);
                }
            });
            return true;
        } catch (Throwable t) {
            // A failure comes before setOnTouchListener, so the root's listener is unchanged and
            // scan gives NONE.
            Log.d(Constants.TAG, "Could not hook root view touches: " + t);
            return false;
        }
    }

    /**
     * The deepest visible view under the screen point, last drawn child first; null when the
     * point is outside the view.
     */
    private static View findTouchedView(View view, int x, int y) {
        // Invisible and gone views are skipped, along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom edges are exclusive: a 200x50 view at (0,100) covers x 0 to 199 and y
        // 100 to 149.
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Goes from the last child down, since later children draw on top; the first hit wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = findTouchedView(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // No child contains the point, so this view is the deepest hit.
        return view;
    }
}
