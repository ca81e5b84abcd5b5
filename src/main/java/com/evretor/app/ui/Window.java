/*
 * Takes a window through its lifecycle: init(AppContext) fills the action bar, runs the subclass
 * init hook and applies settings, and restore() does the same for a window read back from saved
 * state, then fires onRestore. open and close go through the WindowManager, and a window counts as
 * open while a WindowSlot has set its slot. The views are built lazily by getRootView and
 * getActionBar; being transient, they are null after deserialization until used again. The
 * serialized state is the title, icon, slot names, flags and the saved Bundle kept as Parcel
 * bytes.
 */
package com.evretor.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evretor.app.R;
import com.evretor.app.core.AppContext;
import com.evretor.settings.SettingsKt;

import java.io.Serializable;

/**
 * A window: a content view with an action bar of its @UIActions, shown as a tab of a WindowSlot.
 * Saved with Java serialization, so view state lives in transient fields and is rebuilt by init().
 */
public class Window extends WindowHooks implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient AppContext appContext;
    private String title = "";
    private int icon;
    private boolean restorable = true;
    /**
     * The default slot name; originalSlot starts equal to it, and WindowSlot.replaceWindow later
     * sets originalSlot to the slot's id.
     */
    private String preferredSlot = "com.evretor.app.slot.main";
    private String originalSlot = preferredSlot;
    private boolean mainWindow;
    /**
     * A Bundle can't go through Java serialization, so saveBundle keeps it as marshalled Parcel
     * bytes.
     */
    private byte[] bundle;

    private transient boolean initialized;
    private transient boolean restored;
    private transient WindowSlot slot;
    private transient ActionBar actionBar;
    private transient LinearLayout rootView;
    private transient FrameLayout windowBarHolder;
    private transient FrameLayout contentHolder;
    private transient Object windowBarKey;

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public Context getContext() {
        return appContext.getContext();
    }

    public WindowManager getWindowManager() {
        return appContext.getWindowManager();
    }

    /**
     * Fills the action bar from the window's @UIActions, runs the init() hook, then applies the
     * window's settings.
     */
    public final void init(AppContext appContext) {
        // Set first because getActionBar and the settings both reach the Context through
        // appContext.
        this.appContext = appContext;
        getActionBar().addActions(ActionKt.findActions(this));
        // Runs after the actions are added, so the hook can change the filled action bar.
        init();
        SettingsKt.applySettings(getContext(), this);
        // Set last: if anything above throws, the flag stays false and WindowSlot restores the
        // window again the next time it becomes current.
        initialized = true;
    }

    protected void init() {
    }

    public void restore() {
        restore(appContext);
    }

    public void restore(AppContext appContext) {
        // Set before init so the init hook can tell a restored window from a new one through
        // isRestored().
        restored = true;
        init(appContext);
        dispatchRestore();
    }

    /**
     * Adds the window to its preferred slot unless it is open already, then makes it current.
     */
    public void open() {
        // A window already in a slot is only brought to the front, not added a second time.
        if (!isOpen()) getWindowManager().addWindow(this);
        show();
    }

    public void close() {
        if (isOpen()) getWindowManager().removeWindow(this);
        // Runs even when the window was not open.
        onClose();
    }

    @UIAction(icon = R.drawable.ic_close_white_24dp, level = 1)
    public void Close() {
        close();
    }

    public void show() {
        // Does nothing for a window that is not in a slot.
        if (slot != null) slot.setCurrentWindow(this);
    }

    public void onClose() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onSerialize() {
    }

    public void onDeserialize() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Only a window in a slot has a tab to refresh; otherwise the new title is only stored.
        if (slot != null) slot.refreshTab(this);
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
        if (slot != null) slot.refreshTab(this);
    }

    /**
     * The view a slot shows: the window bar above the content.
     */
    public View getRootView() {
        // The holder for the window bar comes first and starts hidden; the content holder has
        // height 0 and weight 1, so it fills whatever height the bar leaves.
        if (rootView == null) {
            Context context = getContext();
            rootView = new LinearLayout(context);
            rootView.setOrientation(LinearLayout.VERTICAL);
            windowBarHolder = new FrameLayout(context);
            windowBarHolder.setVisibility(View.GONE);
            rootView.addView(windowBarHolder, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentHolder = new FrameLayout(context);
            rootView.addView(contentHolder, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return rootView;
    }

    public void setContent(View view) {
        // Called for its side effect of creating contentHolder.
        getRootView();
        contentHolder.removeAllViews();
        contentHolder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(int layout) {
        getRootView();
        contentHolder.removeAllViews();
        // Inflating with attachToRoot true puts the layout's views straight into the content
        // holder.
        LayoutInflater.from(getContext()).inflate(layout, contentHolder, true);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (T) getRootView().findViewById(id);
    }

    public ActionBar getActionBar() {
        if (actionBar == null) actionBar = new ActionBar(getContext());
        return actionBar;
    }

    public void enableProgressBar(boolean enable) {
        getActionBar().setProgressVisible(enable);
    }

    /**
     * Shows the bar of the actions located under name ("Keys"), or hides it when it is shown.
     */
    public void toggleWindowBar(String name) {
        // Example: toggleWindowBar("Keys") twice shows that bar and then hides it; "Keys" followed
        // by another name replaces the Keys bar with the new one.
        if (name.equals(windowBarKey)) unexpandWindowBar();
        else expandWindowBar(name);
    }

    public void toggleWindowBar(View view) {
        // Views are compared by identity, so only the same view instance hides the bar.
        if (view == windowBarKey) unexpandWindowBar();
        else expandWindowBar(view);
    }

    public void expandWindowBar(String name) {
        ActionBar bar = new ActionBar(getContext());
        // A new ActionBar is built on every call, so the bar shows the actions found at the time
        // it is expanded.
        bar.addActions(ActionKt.findActions(name, this));
        showWindowBar(name, bar);
    }

    public void expandWindowBar(View view) {
        showWindowBar(view, view);
    }

    public void unexpandWindowBar() {
        // Makes sure the holder exists when this runs before the root view was ever requested.
        getRootView();
        windowBarKey = null;
        windowBarHolder.removeAllViews();
        windowBarHolder.setVisibility(View.GONE);
    }

    private void showWindowBar(Object key, View bar) {
        // Clears whatever bar was shown, so at most one window bar is visible at a time.
        unexpandWindowBar();
        windowBarKey = key;
        // A view can have only one parent, and addView would throw if the bar were still attached
        // somewhere else.
        if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
        windowBarHolder.addView(bar);
        windowBarHolder.setVisibility(View.VISIBLE);
    }

    public String getPreferredSlot() {
        return preferredSlot;
    }

    public void setPreferredSlot(String preferredSlot) {
        this.preferredSlot = preferredSlot;
    }

    public String getOriginalSlot() {
        return originalSlot;
    }

    public void setOriginalSlot(String originalSlot) {
        this.originalSlot = originalSlot;
    }

    public boolean isRestorable() {
        return restorable;
    }

    public void setRestorable(boolean restorable) {
        this.restorable = restorable;
    }

    public boolean isMainWindow() {
        return mainWindow;
    }

    public void setMainWindow(boolean mainWindow) {
        this.mainWindow = mainWindow;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRestored() {
        return restored;
    }

    public boolean isOpen() {
        return slot != null;
    }

    public WindowSlot getSlot() {
        return slot;
    }

    void setSlot(WindowSlot slot) {
        this.slot = slot;
    }

    /**
     * Keeps the bundle with the window's serialized state, as Parcel bytes.
     */
    public void saveBundle(Bundle bundle) {
        // Writes the bundle into a pooled Parcel, keeps its raw bytes and returns the Parcel to
        // the pool.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        this.bundle = parcel.marshall();
        parcel.recycle();
    }

    public Bundle restoreBundle() {
        // Returns null when no bundle has been saved.
        if (bundle == null) return null;
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bundle, 0, bundle.length);
        // unmarshall leaves the read position at the end of the data, so it is reset before
        // reading.
        parcel.setDataPosition(0);
        // The window class's loader is used to resolve any Parcelable classes stored in the
        // bundle.
        Bundle result = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        return result;
    }
}
