/*
 * Holds in memory every value a menu item reports: ids, titles, icon, shortcuts, flags, click
 * listener, action view and provider. Each setter stores its value and returns the item itself so
 * calls can be chained, and the getters hand the values back. The icon can come from a drawable or
 * from a resource id; an id is only resolved to a drawable when getIcon is first called. Clicks go
 * through the package-private invoke, so only code in this package can fire the listener.
 * Submenus, context info and action-view expansion are not supported, and their methods return
 * fixed values.
 */
package com.blogspot.dordenix.undergroundiap.compatability;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of {@link MyMenu}. Its id can be changed with {@link #setId(int)}.
 */
public final class MyMenuItem implements MenuItem {

    /** Resources for titles and icons given by id. */
    private final Resources res;
    private final int groupId;
    private final int order;
    /**
     * Not final so that setId can replace it after construction, unlike the group id and order.
     */
    private int itemId;
    private CharSequence title;
    /**
     * Null means unset, and getTitleCondensed then falls back to the full title.
     */
    private CharSequence titleCondensed = null;
    /** Icon resource id, 0 for none; used when no drawable was set. */
    private int iconRes = 0;
    /**
     * Cached drawable, filled either by setIcon(Drawable) or by getIcon loading iconRes.
     */
    private Drawable icon = null;
    private Intent intent = null;
    /**
     * A zero char means no shortcut; both shortcut fields start that way.
     */
    private char numericShortcut = 0;
    private char alphaShortcut = 0;
    private boolean checkable = false;
    private boolean checked = false;
    /**
     * Items start visible and enabled but neither checkable nor checked.
     */
    private boolean visible = true;
    private boolean enabled = true;
    private OnMenuItemClickListener clickListener = null;
    private View actionView = null;
    private ActionProvider actionProvider = null;

    /**
     * Creates an item.
     * @param resources - resources to resolve titles and icons given by id.
     * @param group - group id.
     * @param id - item id.
     * @param itemOrder - order in its category.
     * @param itemTitle - title.
     */
    MyMenuItem(final Resources resources, final int group, final int id, final int itemOrder,
            final CharSequence itemTitle) {
        res = resources;
        groupId = group;
        itemId = id;
        order = itemOrder;
        title = itemTitle;
    }

    /**
     * Changes the item id.
     * @param id - new id, returned by {@link #getItemId()} from now on.
     */
    public void setId(final int id) {
        itemId = id;
    }

    /**
     * Runs the click listener, if any.
     * @return the listener's answer, false without a listener.
     */
    boolean invoke() {
        // Short-circuits on a null listener, so the result is false; otherwise the listener's own
        // return value is passed through.
        return clickListener != null && clickListener.onMenuItemClick(this);
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(final CharSequence newTitle) {
        title = newTitle;
        return this;
    }

    @Override
    public MenuItem setTitle(final int titleRes) {
        // The string is read once, here, and stored; the item keeps no link to the resource id.
        return setTitle(res.getString(titleRes));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(final CharSequence newTitle) {
        titleCondensed = newTitle;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Example: with title "Map" and no condensed title set, this returns "Map".
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(final Drawable newIcon) {
        icon = newIcon;
        // Clearing the id means the last icon setter wins; otherwise a null drawable set here
        // would be replaced by the old resource on the next getIcon.
        iconRes = 0;
        return this;
    }

    @Override
    public MenuItem setIcon(final int iconResId) {
        // Dropping the cached drawable makes the next getIcon load the new id instead of returning
        // the old picture.
        icon = null;
        iconRes = iconResId;
        return this;
    }

    @Override
    public Drawable getIcon() {
        // Loads at most once per setIcon(int): the first call stores the drawable in icon and
        // later calls return that same object. With no drawable and id 0 the result is null.
        if (icon == null && iconRes != 0) {
            icon = res.getDrawable(iconRes);
        }
        return icon;
    }

    @Override
    public MenuItem setIntent(final Intent newIntent) {
        intent = newIntent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public MenuItem setShortcut(final char numericChar, final char alphaChar) {
        // Sets both keys together; the single-key setters below leave the other one as it was.
        numericShortcut = numericChar;
        alphaShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(final char numericChar) {
        numericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(final char alphaChar) {
        alphaShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphaShortcut;
    }

    @Override
    public MenuItem setCheckable(final boolean isCheckable) {
        checkable = isCheckable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(final boolean isChecked) {
        checked = isChecked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(final boolean isVisible) {
        visible = isVisible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(final boolean isEnabled) {
        enabled = isEnabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        // Items are always leaves; getSubMenu matches this by returning null.
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    @Override
    public ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(final int actionEnum) {
        // there is no action bar behind this menu
    }

    @Override
    public MenuItem setShowAsActionFlags(final int actionEnum) {
        // The flags are ignored; the item is returned only so chained calls keep working.
        return this;
    }

    @Override
    public MenuItem setActionView(final View view) {
        // Only stored for getActionView; nothing here inflates or displays it.
        actionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(final int resId) {
        // Only ready-made views are accepted. Asking for a layout id throws instead of being
        // silently ignored.
        throw new UnsupportedOperationException("action views are not supported");
    }

    @Override
    public View getActionView() {
        return actionView;
    }

    @Override
    public MenuItem setActionProvider(final ActionProvider provider) {
        actionProvider = provider;
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    @Override
    public boolean expandActionView() {
        // Expansion is not supported, so this and the next two methods report that nothing
        // changed.
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
        // The listener is not kept, since no expand or collapse ever happens.
        return this;
    }
}
