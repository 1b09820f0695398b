/*
 * Collects menu items in a list so that a MenuInflater or other caller can fill a Menu and then
 * read the items back by index or id, with nothing ever displayed. Every add overload ends in the
 * four-argument add, which appends a new MyMenuItem. An item's position comes from call order, not
 * from its order argument. Group operations walk the whole list and change each item whose group
 * id matches. Sub-menu calls throw, and shortcut, close and qwerty calls do nothing.
 */
package com.blogspot.dordenix.undergroundiap.compatability;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stand-alone options menu that the platform MenuInflater can fill without showing anything.
 * Items stay in the order they were added (the XML order); sub-menus are not supported.
 */
public final class MyMenu implements Menu {

    /** Resources for titles and icons given by id. */
    private final Resources res;
    /** Items in insertion order. */
    private final List<MyMenuItem> items = new ArrayList<MyMenuItem>();

    /**
     * Creates an empty menu.
     * @param resources - resources to resolve titles and icons given by id.
     */
    public MyMenu(final Resources resources) {
        res = resources;
    }

    @Override
    public MenuItem add(final CharSequence title) {
        // Menu.NONE is 0, so items added by title alone all share group 0 and item id 0.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(final int titleRes) {
        // A resource id that does not exist makes getString throw Resources.NotFoundException
        // before any item is added.
        return add(NONE, NONE, NONE, res.getString(titleRes));
    }

    @Override
    public MenuItem add(final int groupId, final int itemId, final int order, final CharSequence title) {
        final MyMenuItem item = new MyMenuItem(res, groupId, itemId, order, title);
        // Items are appended, not sorted by order: adding items with orders 5 and then 1 keeps the
        // order-5 item at index 0.
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(final int groupId, final int itemId, final int order, final int titleRes) {
        return add(groupId, itemId, order, res.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(final CharSequence title) {
        throw new UnsupportedOperationException("sub-menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(final int titleRes) {
        throw new UnsupportedOperationException("sub-menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(final int groupId, final int itemId, final int order, final CharSequence title) {
        throw new UnsupportedOperationException("sub-menus are not supported");
    }

    @Override
    public SubMenu addSubMenu(final int groupId, final int itemId, final int order, final int titleRes) {
        throw new UnsupportedOperationException("sub-menus are not supported");
    }

    @Override
    public int addIntentOptions(final int groupId, final int itemId, final int order, final ComponentName caller,
            final Intent[] specifics, final Intent intent, final int flags, final MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(final int id) {
        // findItem returns a MenuItem, so this calls List.remove(Object) and not remove(int). An
        // unknown id yields null, and the call then removes nothing because the list holds no null
        // items.
        items.remove(findItem(id));
    }

    @Override
    public void removeGroup(final int groupId) {
        // The iterator's remove is used because removing through the list while a for-each loop
        // runs over it would throw ConcurrentModificationException.
        for (final Iterator<MyMenuItem> it = items.iterator(); it.hasNext();) {
            if (it.next().getGroupId() == groupId) {
                it.remove();
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(final int group, final boolean checkable, final boolean exclusive) {
        // The exclusive flag is ignored, so the items become checkable without being grouped as
        // radio buttons.
        for (final MyMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(final int group, final boolean visible) {
        for (final MyMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(final int group, final boolean enabled) {
        for (final MyMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (final MyMenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(final int id) {
        for (final MyMenuItem item : items) {
            // With duplicate ids the first item added wins, and removeItem and
            // performIdentifierAction act on that same item.
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(final int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public void close() {
        // nothing is shown, so nothing to close
    }

    @Override
    public boolean performShortcut(final int keyCode, final KeyEvent event, final int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(final int id, final int flags) {
        final MenuItem item = findItem(id);
        // The cast holds because add only ever stores MyMenuItem objects. An unknown id returns
        // false without invoking anything.
        return item != null && ((MyMenuItem) item).invoke();
    }

    @Override
    public void setQwertyMode(final boolean isQwerty) {
        // shortcuts are not used
    }
}
