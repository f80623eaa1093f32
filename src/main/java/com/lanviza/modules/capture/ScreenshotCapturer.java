/*
 * Renders the app's shown root views into one reused ARGB_8888 bitmap and reports it to the
 * listener with an optional ScreenLayout, optional collected texts and the screen rectangles of
 * marked target views. capture keeps only shown roots, ordered by Z on API 21 and up, and sizes
 * the bitmap to their largest width and largest height. captureBitmap then draws each root at its
 * screen position. Before each root is drawn, prepareViews changes that tree for the capture and
 * records an undo for every change, and drawView runs those undos after drawing. The setter flags
 * choose which changes are made, and every failure path reports four nulls.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.utils.Keys;
import com.lanviza.utils.ScreenLayout;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenshotCapturer implements ScreenshotStrategy {

    /**
     * Fully transparent. It is used both to clear a reused buffer and to make hidden text
     * invisible.
     */
    private static final int TRANSPARENT_COLOR = Color.argb(0,0,0,0);
    /**
     * Each mask combines a class with its password variation: text class 0x01 with 0x80 gives
     * 0x81, and number class 0x02 with 0x10 gives 0x12.
     */
    private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
    private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;

    private final CaptureListener callback;
    private final SecureViewRegistry viewHider;

    /**
     * The same Bitmap object is reused while the size stays the same and is passed to onCaptured
     * each time. A listener that keeps it will see it erased and redrawn on the next capture.
     */
    private Bitmap buffer = null;

    /**
     * All flags default to false. CaptureManager sets them once, right after construction.
     */
    private boolean editTextMode = false;
    private boolean invalidateBackgrounds = false;
    private boolean invalidateNativeScript = false;
    private boolean refreshAppBar = false;
    private boolean collectTexts = false;
    private boolean collectLayout = false;

    /**
     * Undo actions for one root, in the order the changes were made; restoreAll runs them in that
     * same order.
     */
    private static class RestoreList {
        public List<Restorable> actions = new ArrayList<Restorable>();
    }

    public ScreenshotCapturer(SecureViewRegistry viewHider, CaptureListener callback) {
        this.viewHider = viewHider;
        this.callback = callback;
    }

    @Override
    public void capture(View[] roots) {
        // The list order is the drawing order, so later roots land on top. Roots of 1080x1920 and
        // 800x600 give a 1080x1920 bitmap.
        final List<View> visibleRoots = visibleViews(roots);
        int max_height = maxHeight(visibleRoots);
        int max_width = maxWidth(visibleRoots);
        captureBitmap(max_width, max_height, viewHider, visibleRoots, callback);
    }

    private void captureBitmap(int width, int height, SecureViewRegistry viewHider, List<View> visibleRoots, CaptureListener callback) {
        try {
            if (visibleRoots.size() < 1) {
                // no visible views
                callback.onCaptured(null, null, null, null);
                return;
            }

            // check if we can capture onscreen content at all
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && !viewHider.isEmpty()) {
                Log.v(Constants.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                callback.onCaptured(null, null, null, null);
                return;
            }

            if (width <= 0 || height <= 0) {
                // nothing to draw, bailing out
                callback.onCaptured(null, null, null, null);
                return;
            }

            // A buffer of the same size is cleared and reused. A buffer of a different size is
            // dropped here and replaced by the allocation below.
            if (buffer != null && (buffer.getWidth() != width || buffer.getHeight() != height)) {
                // dimensions changed, reallocate later
                buffer = null;
            } else if (buffer != null) {
                // a reused buffer still holds the previous frame
                buffer.eraseColor(TRANSPARENT_COLOR);
            }

            if (buffer == null) {
                try {
                    buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    Log.e(Constants.TAG, Keys.OUT_OF_MEMORY_MESSAGE);
                    buffer = null;
                    callback.onCaptured(null, null, null, null);
                    return;
                }
            }

            // A new Canvas is made for each capture. drawView replaces its matrix for each root,
            // so translations do not add up.
            final Canvas canvas = new Canvas(buffer);

            List<ViewTarget> targets = new ArrayList<>();

            for (View view : visibleRoots) {
                drawView(canvas, viewHider, view);
                targets.addAll(collectTargets(view));
            }

            // texts is filled by buildLayout. The layout is built even when both collect flags are
            // off; the flags only decide what gets reported. Targets are always reported.
            HashSet<String> texts = new HashSet<>();
            ScreenLayout layout = ViewUtils.buildLayout(visibleRoots, viewHider, width, height, texts);
            callback.onCaptured(buffer,
                    !collectLayout ? null : layout,
                    !collectTexts ? null : texts,
                    targets);

        } catch(Throwable t) {
            // This also catches an exception thrown by onCaptured inside the try. The listener is
            // then called a second time, with nulls.
            Log.e(Constants.TAG, Keys.CAPTURE_ERROR_MESSAGE, t);
            callback.onCaptured(null, null, null, null);
        }
    }

    /**
     * Finds the views matching Keys.TARGET_VIEW_KEY under one root and returns their screen
     * rectangles. A view at (40, 100) measuring 200x50 gives Rect(40, 100, 240, 150).
     */
    private List<ViewTarget> collectTargets(View root) {
        List<ViewTarget> result = new ArrayList<>();

        List<View> targets = ViewUtils.findViewsByName(root, Keys.TARGET_VIEW_KEY);
        if (targets.size() == 0) {
            return result;
        }

        for (View target : targets) {
            int width = target.getMeasuredWidth();
            int height = target.getMeasuredHeight();

            // Views with no measured size get no target.
            if (width <= 0 || height <= 0) {
                continue;
            }

            int [] location = new int [2];
            target.getLocationOnScreen(location);

            Rect bounds = new Rect(location[0], location[1], location[0] + width, location[1] + height);
            ViewTarget entry = new ViewTarget(Keys.TARGET_VIEW_KEY, target, bounds);
            result.add(entry);
        }

        return result;
    }

    private void drawView(Canvas canvas, SecureViewRegistry viewHider, View view) {
        // Only the root's own id is checked here. Hidden views deeper in the tree are blanked in
        // prepareViews instead.
        if (viewHider.isHidden(view)) {
            // skip views marked as hidden
            return;
        }

        int location[] = new int[2];

        Matrix matrix = new Matrix();

        // get positions
        view.getLocationOnScreen(location);

        // add screen coordinates
        matrix.setTranslate(location[0], location[1]);

        // set canvas matrix, we're about to draw to it
        canvas.setMatrix(matrix);

        // The tree changes are undone in finally, so an exception from draw cannot leave copy
        // views attached or text transparent.
        RestoreList actions = prepareViews(view, viewHider, callback);
        try {
            view.draw(canvas);
        } finally {
            restoreAll(actions);
        }
    }

    // swaps the view's surface holder for a recording one via reflection
    private RecordingSurfaceHolder wrapSurfaceHolder(SurfaceView surfaceView, CaptureListener callback) {
        // getDeclaredField looks only at the view's own runtime class, not its superclasses. An
        // already wrapped holder is returned as it is, so repeated captures never wrap twice. The
        // swap is not recorded for undo, so it stays after the capture. Any failure returns null,
        // and the caller then skips the copy view.
        try {
            Field mSurfaceHolderField = surfaceView.getClass().getDeclaredField(Keys.SURFACE_HOLDER_FIELD);
            mSurfaceHolderField.setAccessible(true);

            Object holder = mSurfaceHolderField.get(surfaceView);

            if (!(holder instanceof RecordingSurfaceHolder)) {
                Log.d(Constants.TAG, Keys.WRAPPING_HOLDER_MESSAGE);
                RecordingSurfaceHolder wrappedHolder = (RecordingSurfaceHolder) callback.wrapHolder((SurfaceHolder) holder);
                mSurfaceHolderField.set(surfaceView, wrappedHolder);
                Log.d(Constants.TAG, Keys.WRAPPED_HOLDER_MESSAGE + holder);
                holder = wrappedHolder;
            }

            mSurfaceHolderField.setAccessible(false);
            return (RecordingSurfaceHolder) holder;
        } catch(Throwable t) {
            return null;
        }
    }

    private void restoreAll(RestoreList actions) {
        for (Restorable action : actions.actions) {
            action.restore();
        }
    }

    /**
     * Applies every capture-time change to the tree under view, and appends an undo for each
     * change to the returned list.
     */
    private RestoreList prepareViews(View view, SecureViewRegistry viewHider, CaptureListener callback) {
        RestoreList actions = new RestoreList();

        final ArrayList<SurfaceView> surfaceViews = (ArrayList<SurfaceView>) ViewUtils.findViewsOfType(view, SurfaceView.class);

        for (final SurfaceView surfaceView : surfaceViews) {
            if (viewHider.isHidden(surfaceView)) {
                continue;
            }

            if (surfaceView.willNotDraw()) {
                // a view marked "will not draw" gets no onDraw call,
                // so clear the flag until the capture is done
                surfaceView.setWillNotDraw(false);
                WillNotDrawRestore restorable = new WillNotDrawRestore(surfaceView);
                actions.actions.add(restorable);
            }

            // find surfaceView's parent and index, so a copy can be
            // added right above it
            final ViewGroup parent = (ViewGroup) surfaceView.getParent();

            if (surfaceView instanceof GLSurfaceView) {
                // GLSurfaceView content isn't picked up by View.draw(...),
                // so add a sibling that copies its pixels
                final int index = ViewUtils.indexInParent(surfaceView);
                // The copy gets the surface's bounds and goes in at index + 1, so it is drawn
                // right after the surface and covers it. Its ViewDetacher removes it after
                // drawing.
                final GlCaptureView capture = new GlCaptureView(surfaceView.getContext(), (GLSurfaceView) surfaceView);
                capture.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                capture.invalidate();
                capture.setWillNotDraw(false);
                parent.addView(capture, index + 1); // add as sibling

                final ViewDetacher detacher = new ViewDetacher(capture);
                actions.actions.add(detacher);
            }

            if (surfaceView.getClass().getName().equals(Keys.GL_OVERLAY_CLASS_NAME)) {
                final ViewGroup parentView = (ViewGroup) surfaceView.getParent();
                final int index = ViewUtils.indexInParent(surfaceView);
                final GlCaptureView capture = new GlCaptureView(surfaceView.getContext());
                // This copy has no source, so its onDraw draws nothing and the rest of the frame is
                // kept.
                capture.setSource(null);
                capture.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                parentView.addView(capture, index + 1);
                capture.invalidate();

                final ViewDetacher detacher = new ViewDetacher(capture);
                actions.actions.add(detacher);
            }

            if (surfaceView.getClass().getName().equals(Keys.RECORDED_SURFACE_CLASS_NAME)) {
                // The recorded holder's buffer is drawn by a SurfaceCopyView placed just above the
                // surface.
                final RecordingSurfaceHolder recordingSurfaceHolder = wrapSurfaceHolder(surfaceView, callback);

                if (recordingSurfaceHolder != null) {
                    final ViewGroup parentView = (ViewGroup) surfaceView.getParent();
                    final int index = ViewUtils.indexInParent(surfaceView);

                    SurfaceCopyView surfaceCopyView = new SurfaceCopyView(surfaceView.getContext());
                    surfaceCopyView.setOverlay(recordingSurfaceHolder);


                    surfaceCopyView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                    parentView.addView(surfaceCopyView, index + 1);
                    surfaceCopyView.invalidate();

                    final ViewDetacher detacher = new ViewDetacher(surfaceCopyView);
                    actions.actions.add(detacher);
                }
            }
        }


        // TextureView exists from API 14. Each texture gets a copy view placed above it, the same
        // way as the surfaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            for (final TextureView textureView : (List<TextureView>) ViewUtils.findViewsOfType(view, TextureView.class)) {

                if (viewHider.isHidden(textureView)) {
                    continue;
                }

                final ViewGroup parentView = (ViewGroup) textureView.getParent();
                final int index = ViewUtils.indexInParent(textureView);

                TextureCopyView copy = new TextureCopyView(textureView.getContext());
                copy.setTexture(textureView);
                copy.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
                parentView.addView(copy, index + 1);

                copy.invalidate();

                final ViewDetacher detacher = new ViewDetacher(copy);
                actions.actions.add(detacher);
            }
        }

        // Each WebView gets a copy view above it. From API 14 the copy also takes the WebView's
        // scroll offsets, so it shows the same scrolled region.
        for (WebView webView : (ArrayList<WebView>) ViewUtils.findViewsOfType(view, WebView.class)) {

            if (viewHider.isHidden(webView)) {
                continue;
            }

            final ViewGroup parentView = (ViewGroup) webView.getParent();
            final int index = ViewUtils.indexInParent(webView);

            final WebViewCopyView copy = new WebViewCopyView(webView.getContext());
            copy.setWebView(webView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                copy.setScrollX(webView.getScrollX());
                copy.setScrollY(webView.getScrollY());
            }

            copy.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());

            parentView.addView(copy, index + 1);

            copy.invalidate();

            final ViewDetacher detacher = new ViewDetacher(copy);
            actions.actions.add(detacher);
        }

        if (refreshAppBar) {
            // juggle android layer type to force the app bar to redraw
            List<View> linearLayoutViews = (List<View>) ViewUtils.findViewsOfType(view, LinearLayout.class);
            for (View layoutView : linearLayoutViews) {
                // Only an exact class name match counts. Setting the hardware layer type and then
                // the previous one forces that bar to redraw.
                if (layoutView.getClass().getName().compareTo("com.google.android.material.appbar.AppBarLayout") == 0) {
                    // shuffle layer type to refresh view properly
                    int prevValue = layoutView.getLayerType();
                    layoutView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    layoutView.setLayerType(prevValue, null);
                }
            }
        }

        if (!editTextMode) {
            // if not using edit texts, we should still hide passwords
            for (TextView textView : (List<TextView>) ViewUtils.findViewsOfType(view, TextView.class)) {
                final int inputType = textView.getInputType();
                // Both bits must be set: the text or number class and its password variation.
                if ((inputType & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
                        || (inputType & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE) {
                    if (textView.getVisibility() == View.VISIBLE) {
                        PasswordFieldRestore action = new PasswordFieldRestore(textView);
                        textView.setTextColor(TRANSPARENT_COLOR);
                        actions.actions.add(action);
                    }
                }
            }
        }

        if (editTextMode) {
            // Here every visible EditText is blanked whatever its input type. Password TextViews
            // that are not EditTexts are left alone in this mode.
            for (EditText editText : (List<EditText>) ViewUtils.findViewsOfType(view, EditText.class)) {
                if (editText.getVisibility() == View.VISIBLE) {
                    PasswordFieldRestore action = new PasswordFieldRestore(editText);
                    editText.setTextColor(TRANSPARENT_COLOR);
                    actions.actions.add(action);
                }
            }
        }

        // Each ViewGroup background is asked to redraw itself. These calls are not undone
        // afterwards.
        if (invalidateBackgrounds) {
            for (ViewGroup group : (List<ViewGroup>) ViewUtils.findViewsOfType(view, ViewGroup.class)) {
                final Drawable bg = group.getBackground();
                if (bg != null) {
                    bg.invalidateSelf();
                }
            }
        }

        // Every view in the tree whose class name starts with org.nativescript.widgets. is
        // invalidated before drawing.
        if (invalidateNativeScript) {
            for (View child : ViewUtils.findViewsOfType(view, View.class)) {
                String name = child.getClass().getName();
                if (name.startsWith("org.nativescript.widgets.")) {
                    child.invalidate();
                }
            }
        }

        // make views registered as hidden fully transparent
        Set<Integer> ids = viewHider.getHiddenIds();
        // Every view carrying a hidden id anywhere in this tree is set to alpha 0 for the capture,
        // and its alpha is restored afterwards.
        for (int id : ids) {
            for (View viewToHide : ViewUtils.findViewsById(view, id)) {
                AlphaRestore actionToRestore = new AlphaRestore(viewToHide);
                viewToHide.setAlpha(0f);
                actions.actions.add(actionToRestore);
            }
        }

        return actions;
    }

    public void setEditTextMode(boolean editTextMode) {
        this.editTextMode = editTextMode;
    }

    public void setInvalidateBackgrounds(boolean backgrounds) {
        this.invalidateBackgrounds = backgrounds;
    }

    public void setInvalidateNativeScript(boolean invalidateNativeScript) {
        this.invalidateNativeScript = invalidateNativeScript;
    }

    public void setRefreshAppBar(boolean refreshAppBar) {
        this.refreshAppBar = refreshAppBar;
    }

    public void setCollectTexts(boolean collectTexts) {
        this.collectTexts = collectTexts;
    }

    public void setCollectLayout(boolean collectLayout) {
        this.collectLayout = collectLayout;
    }

    /**
     * Returns 0 for an empty list. captureBitmap checks for an empty list before it looks at the
     * size.
     */
    private static int maxHeight(List<View> views)
    {
        int max = 0;
        for (View view : views) {
            if (max < view.getHeight()) {
                max = view.getHeight();
            }
        }
        return max;
    }

    private static int maxWidth(List<View> views)
    {
        int max = 0;
        for (View view : views) {
            if (max < view.getWidth()) {
                max = view.getWidth();
            }
        }
        return max;
    }

    private static List<View> visibleViews(View[] views) {
        View[] sorted;

        // On API 21 and up, a copy is sorted by ascending Z, so raised windows are drawn last.
        // Arrays.sort is stable, so roots with equal Z keep their original order. Older versions
        // keep the caller's order and array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // sort views only on api >= 21
            sorted = Arrays.copyOf(views, views.length);
            Arrays.sort(sorted, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return this.compareByZ((View)first, (View)second);
                }

                public int compareByZ(View first, View second) {
                    return Float.compare(first.getZ(), second.getZ());
                }
            });
        } else {
            sorted = views;
        }

        List<View> result = new ArrayList<>();

        for (View view : sorted) {
            if (view.isShown()) {
                // isShown method checks recursively
                result.add(view);
            }
        }

        return result;
    }
}
