/*
 * Wraps R.id values for the main screen's container, its bottom navigation and tab items, and the
 * admin companies screen's views as int constants for Java callers.
 */
package app.res;

import co.quateto.gap.R;

/**
 * View and menu item ids of the main screen.
 */
public final class Id {

    public static final int MAIN_CONTAINER = R.id.mainContainer;
    public static final int CONTENT_BOTTOM_NAVIGATION = R.id.mainNavigationView;

    // Bottom tabs
    public static final int CONTENT_BOTTOM_TAB_DEALS = R.id.menu_main_item_deals;
    public static final int CONTENT_BOTTOM_TAB_DISCUSSIONS = R.id.menu_main_item_discussions;
    public static final int CONTENT_BOTTOM_TAB_LEADS = R.id.menu_main_item_leads;
    public static final int CONTENT_BOTTOM_TAB_CONTACTS = R.id.menu_main_item_contacts;
    public static final int CONTENT_BOTTOM_TAB_TASKS = R.id.menu_main_item_tasks;
    public static final int CONTENT_BOTTOM_TAB_PROFILE = R.id.menu_main_item_profile;
    public static final int CONTENT_BOTTOM_TAB_SCHOOL = R.id.menu_main_item_school;

    // Admin companies screen
    public static final int SEARCH = R.id.search;
    /**
     * Generic ids like toolbar and recycler resolve to one shared R.id value, so they match any
     * layout declaring the same id, not only the admin screen.
     */
    public static final int TOOLBAR = R.id.toolbar;
    public static final int RECYCLER = R.id.recycler;
    public static final int SIGN_IN = R.id.signIn;
}
