/*
 * Stand-in host, not part of the app: the tab host as the system draws it. Robolectric's own TabHost shadow keeps the
 * tab indicators out of the TabWidget; this one puts them there and records the current tab, and AppHost runs the
 * tab's activity as the system's LocalActivityManager would.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

    @RealObject
    private TabHost tabHost;
    private final List<TabHost.TabSpec> specs = new ArrayList<>();
    private TabHost.OnTabChangeListener listener;
    private int current = -1;

    @Implementation
    protected void addTab(TabHost.TabSpec spec) {
        // Unlike the real TabHost, which throws IllegalArgumentException, a spec without indicator
        // or content is taken here.
        specs.add(spec);
        tabHost.getTabWidget().addView(shadowOf(spec).getIndicatorAsView());
        if (current == -1) {
            setCurrentTab(0);
        }
    }

    @Implementation
    protected void setCurrentTab(int index) {
        if (index < 0 || index >= specs.size() || index == current) {
            return;
        }
        current = index;
        tabHost.getTabWidget().focusCurrentTab(index);
        if (listener != null) {
            listener.onTabChanged(getCurrentTabTag());
        }
    }

    @Implementation
    protected int getCurrentTab() {
        return current;
    }

    @Implementation
    protected String getCurrentTabTag() {
        return current < 0 ? null : specs.get(current).getTag();
    }

    @Implementation
    protected void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        this.listener = listener;
    }

    /** The intent of the current tab's activity, or null. */
    public android.content.Intent currentIntent() {
        return current < 0 ? null : shadowOf(specs.get(current)).getContentAsIntent();
    }
}
