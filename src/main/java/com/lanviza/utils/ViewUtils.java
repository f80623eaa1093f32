package com.lanviza.utils;

import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.lanviza.modules.capture.SecureViewRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View tree searches and the layout snapshot of a captured frame. Searches are depth-first and
 * include the root itself.
 */
public class ViewUtils {

    private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    // ids handed out before API 17, kept within the range aapt never uses (below 0x00FFFFFF)
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Views that are instances of the type. The element type is a wildcard so callers can cast
     * the list to the list type they need (ArrayList&lt;SurfaceView&gt;, List&lt;View&gt;, ...).
     */
    public static ArrayList<? extends View> findViewsOfType(View root, Class<? extends View> type) {
        // A null root gives an empty list.
        ArrayList<View> result = new ArrayList<>();
        collectOfType(root, type, result);
        return result;
    }

    private static void collectOfType(View view, Class<? extends View> type, List<View> result) {
        if (view == null) {
            return;
        }
        // A matching group is listed before its descendants.
        if (type.isInstance(view)) {
            result.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectOfType(group.getChildAt(i), type, result);
            }
        }
    }

    public static List<View> findViewsById(View root, int id) {
        List<View> result = new ArrayList<>();
        // Collects the whole tree first, then filters. Several views may share an id, such as
        // View.NO_ID.
        for (View view : findViewsOfType(root, View.class)) {
            if (view.getId() == id) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Views whose class name (getClass().getName()) equals the name; subclasses do not match.
     */
    public static List<View> findViewsByName(View root, String className) {
        List<View> result = new ArrayList<>();
        for (View view : findViewsOfType(root, View.class)) {
            // Compares names exactly, so subclasses and anonymous classes do not match.
            if (view.getClass().getName().equals(className)) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * The view's index among its parent's children, or -1 when its parent is not a ViewGroup.
     */
    public static int indexInParent(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }
        return ((ViewGroup) parent).indexOfChild(view);
    }

    /**
     * A fresh view id: View.generateViewId() on API 17 and up, a counter of our own before.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // The compare-and-set loop means concurrent callers never get the same value. After
        // 0x00FFFFFF is returned, the counter restarts at 1.
        while (true) {
            final int result = nextGeneratedId.get();
            int next = result + 1;
            if (next > 0x00FFFFFF) {
                next = 1;
            }
            if (nextGeneratedId.compareAndSet(result, next)) {
                return result;
            }
        }
    }

    /**
     * Builds the layout of the roots for a frame of the given size and adds to texts the text of
     * every shown TextView that is neither secure nor a password field. Children of secure views
     * are left out of the layout.
     */
    public static ScreenLayout buildLayout(List<View> roots, SecureViewRegistry registry, int width, int height, Set<String> texts) {
        ScreenLayout layout = new ScreenLayout(width, height);
        for (View root : roots) {
            layout.addRoot(buildNode(root, registry, texts));
        }
        return layout;
    }

    private static ScreenLayout.Node buildNode(View view, SecureViewRegistry registry, Set<String> texts) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen coordinates, the same frame as the raw touch positions: a 100x50 view at (10,20)
        // gives (10,20)-(110,70).
        Rect bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

        // A secure node returns before text collection and child traversal, so neither its text
        // nor anything inside it is recorded.
        boolean secure = registry.isHiddenInTree(view);
        ScreenLayout.Node node = new ScreenLayout.Node(view.getClass().getName(), view.getId(), bounds, view.getVisibility(), secure);
        if (secure) {
            return node;
        }

        // A null texts skips collection. isShown also requires every ancestor to be visible and
        // the view to be attached.
        if (view instanceof TextView && texts != null && view.isShown() && !isPasswordField((TextView) view)) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped. Because texts is a set, a repeated string is kept once.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                node.addChild(buildNode(group.getChildAt(i), registry, texts));
            }
        }
        return node;
    }

    // the same input type test the capturer uses to blank passwords, plus a masking transformation
    private static boolean isPasswordField(TextView textView) {
        // Both the text class bit and the password variation bit must be set, so the visible and
        // web password variations also match.
        return (textView.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
                || textView.getTransformationMethod() instanceof PasswordTransformationMethod;
    }
}
