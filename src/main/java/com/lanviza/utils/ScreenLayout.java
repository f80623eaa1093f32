package com.lanviza.utils;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The view tree of one captured frame: the frame size and one node per root window, each with
 * its descendants.
 */
public class ScreenLayout {

    /**
     * One view: class name, id, bounds on screen, visibility (a View constant) and children. A
     * secure node keeps its own bounds but lists no children.
     */
    public static class Node {
        private final String className;
        private final int id;
        private final Rect bounds;
        private final int visibility;
        private final boolean secure;
        private final List<Node> children = new ArrayList<>();

        public Node(String className, int id, Rect bounds, int visibility, boolean secure) {
            this.className = className;
            this.id = id;
            // Copied on the way in and out (getBounds), so neither the caller's Rect nor a
            // returned one can change the node.
            this.bounds = new Rect(bounds);
            this.visibility = visibility;
            this.secure = secure;
        }

        public void addChild(Node child) {
            children.add(child);
        }

        public String getClassName() {
            return className;
        }

        public int getId() {
            return id;
        }

        public Rect getBounds() {
            return new Rect(bounds);
        }

        public int getVisibility() {
            return visibility;
        }

        public boolean isSecure() {
            return secure;
        }

        /**
         * The live list, not a copy; changes to it show in toJson.
         */
        public List<Node> getChildren() {
            return children;
        }

        /**
         * {"class", "id", "bounds": [left, top, right, bottom], "visibility", "secure", "children"}.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("class", className);
            json.put("id", id);
            JSONArray rect = new JSONArray();
            // Right and bottom are exclusive, as in Rect: a 100x50 view at (10,20) gives
            // [10,20,110,70].
            rect.put(bounds.left).put(bounds.top).put(bounds.right).put(bounds.bottom);
            json.put("bounds", rect);
            json.put("visibility", visibility);
            json.put("secure", secure);
            JSONArray nodes = new JSONArray();
            for (Node child : children) {
                // Recursive, so the nesting depth of the JSON equals the depth of the view tree.
                nodes.put(child.toJson());
            }
            json.put("children", nodes);
            return json;
        }
    }

    private final int width;
    private final int height;
    private final List<Node> roots = new ArrayList<>();

    /**
     * Width and height are stored as given and not checked against the nodes' bounds.
     */
    public ScreenLayout(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addRoot(Node root) {
        roots.add(root);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Node> getRoots() {
        return roots;
    }

    /**
     * {"width", "height", "views": [root nodes in drawing order]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        JSONArray views = new JSONArray();
        // Roots appear in addRoot order.
        for (Node root : roots) {
            views.put(root.toJson());
        }
        json.put("views", views);
        return json;
    }
}
