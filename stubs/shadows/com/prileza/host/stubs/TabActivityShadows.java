/*
 * Stands in for Android's own activity-in-a-tab machinery (TabActivity, TabHost, LocalActivityManager),
 * which Robolectric replaces by default with fakes that show no tabs and start no tab activities.
 * The first four shadows put Android's real TabActivity, ActivityGroup, TabHost and TabSpec back;
 * LocalActivities does what Android's LocalActivityManager does through the system's ActivityThread:
 * it creates each tab's activity as a child of the TabActivity and moves it through the parent's lifecycle.
 */
package com.prileza.host.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public final class TabActivityShadows {
    private TabActivityShadows() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowManagedDialogActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivities {
        private static final int STARTED = 1, RESUMED = 2, STOPPED = 3;
        private Activity parent;
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        private final Map<String, Integer> states = new HashMap<>();
        private Bundle savedStates;
        private String currentId;
        private boolean resumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // An id that was already started keeps its activity, and the new intent is ignored;
            // Android passes a differing intent on or recreates the activity.
            ActivityController<? extends Activity> child = children.get(id);
            if (child == null) {
                child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent);
                Shadows.shadowOf(child.get()).setParent(parent);
                // as Activity.attach does for a child: its window lives in the parent's window
                child.get().registerActivityLifecycleCallbacks(new ContainerSetter(parent));
                child.create(savedStates == null ? null : savedStates.getBundle(id)).start().postCreate(null);
                children.put(id, child);
                states.put(id, STARTED);
            }
            if (currentId != null && !currentId.equals(id) && resumed) {
                moveTo(currentId, STARTED);
            }
            currentId = id;
            if (resumed) {
                moveTo(id, RESUMED);
            }
            return child.get().getWindow();
        }

        private void moveTo(String id, int target) {
            ActivityController<? extends Activity> child = children.get(id);
            int state = states.get(id);
            if (state == target) {
                return;
            }
            if (target == RESUMED) {
                if (state == STOPPED) {
                    child.restart();
                }
                child.resume().postResume();
            } else if (target == STARTED) {
                if (state == RESUMED) {
                    child.pause();
                } else {
                    child.restart();
                }
            } else {
                if (state == RESUMED) {
                    child.pause();
                }
                child.stop();
            }
            states.put(id, target);
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = children.get(id);
            return child == null ? null : child.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : getActivity(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            savedStates = state;
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // With no tab activities this is an empty Bundle, where Android returns null.
            Bundle all = new Bundle();
            for (Map.Entry<String, ActivityController<? extends Activity>> e : children.entrySet()) {
                Bundle one = new Bundle();
                e.getValue().saveInstanceState(one);
                all.putBundle(e.getKey(), one);
            }
            return all;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (currentId != null) {
                moveTo(currentId, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            if (currentId != null) {
                moveTo(currentId, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            for (String id : children.keySet()) {
                moveTo(id, STOPPED);
            }
        }

        /**
         * Always null here, so tab activities keep nothing across a configuration change; Android
         * collects each child's retained object into the map.
         */
        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (String id : children.keySet()) {
                moveTo(id, STOPPED);
                children.get(id).destroy();
            }
            children.clear();
            states.clear();
            currentId = null;
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            if (!children.containsKey(id)) {
                return null;
            }
            moveTo(id, STOPPED);
            ActivityController<? extends Activity> child = children.remove(id);
            child.destroy();
            states.remove(id);
            if (id.equals(currentId)) {
                currentId = null;
            }
            return child.get().getWindow();
        }
    }

    private static final class ContainerSetter implements Application.ActivityLifecycleCallbacks {
        private final Activity parent;

        ContainerSetter(Activity parent) {
            this.parent = parent;
        }

        @Override
        public void onActivityPreCreated(Activity activity, Bundle state) {
            activity.getWindow().setContainer(parent.getWindow());
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
