/*
 * Shows a menu tree of MenuGroup nodes in an IOSTreeView by flattening it into list groups that
 * never have children, so nesting appears only as indentation. SlideMenuAdapter maps a flat
 * position to a node with a preorder walk over the visible nodes. MenuGroup.getGroupCount counts
 * those same nodes and records each one's level. Clicking a node flips its own expanded flag; the
 * list's expand or collapse event then calls onGroupToggled, and syncExpandedGroups refreshes the
 * rows and makes the list's per-row expanded state match the model. A root group can be set before
 * or after the view exists, and whichever comes second binds the adapter.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.beltatra.view.IOSTreeView;
import com.beltatra.view.SlidingMenuListGroupView;
import com.beltatra.view.SlidingMenuListItemView;

import java.io.Serializable;
import java.util.ArrayList;

import kxh.vstyle.cn.R;

public class SlideMenuFragment extends Fragment implements View.OnClickListener {
    
    private SlideMenuCallback callback;
    /**
     * Replaced by every bindAdapter call and null until a root is bound with a view present, which
     * is why setMenuBadge and onGroupToggled check it.
     */
    SlideMenuAdapter adapter;
    /**
     * Root of the menu tree, shown at flat position 0; its direct submenus are listed whether or
     * not it is expanded.
     */
    MenuGroup rootGroup;
    
    private SlideMenuCallback getCallback()
    {
        return callback;
    }
    private void setCallback(SlideMenuCallback callback)
    {
        this.callback = callback;
    }
    public interface SlideMenuCallback
    {
        void onChanged();
    }
    
    private IOSTreeView treeView;
    /**
     * Set for the whole of syncExpandedGroups, so the expand and collapse calls it makes, which
     * fire the list listeners, do not re-enter it through onGroupToggled.
     */
    private boolean syncing = false;
    
    /**
     * Presents the tree as list groups with zero children each. A node's position is its index in
     * a preorder walk that always enters the top group's submenus and enters any other node's
     * submenus only when that node is expanded.
     */
    public final class SlideMenuAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter, Serializable
    {
        /**
         * Indentation step per tree level below the top group's direct submenus, passed to the row
         * views' setIndentation.
         */
        private static final int LEVEL_MARGIN_WIDTH = 27;
        
        private Context context;
        private MenuGroup topGroup;
        
        /**
         * Last status reported through onHeadViewClick per flat position; positions without an
         * entry read as 0.
         */
        private SparseArray<Integer> groupStatusMap;
            
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
        
        public SlideMenuAdapter(MenuGroup topGroup, Context context)
        {
            this.context = context;
            this.topGroup = topGroup;
            
            groupStatusMap = new SparseArray<Integer>();
        }

        @Override
        public final int getGroupCount() {
            // Counts the top group plus its visible descendants, and as a side effect reassigns
            // level numbers starting at 0 for the top group, which the indentation in getGroupView
            // and setGroupItem relies on.
            return topGroup.getGroupCount(true, true, 0);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Submenus are separate groups rather than children, so the list's own expand state
            // only mirrors MenuGroup.isExpanded.
            return 0;
        }

        @Override
        public final MenuGroup getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            return (groupPosition * 1000) + childPosition;
        }

        // Walks the visible tree; returns the group at the flat position, or the last position reached as an Integer
        private Object getTreeGroup(MenuGroup parent, int i, int groupPosition) {
            // Example with top T holding A (expanded, leaf children A1 and A2) and B: positions
            // are T 0, A 1, A1 2, A2 3, B 4. For position 3 the loop reaches A at 1, recurses into
            // A, reaches A1 at 2 and returns A2 at 3.
            Object result = parent;
            // When the counter already equals the wanted position the parent itself is the answer,
            // which is how position 0 yields the top group.
            if (groupPosition != i) {
                for (MenuGroup m : parent.getMenus()) {
                    i++;
                    if (i == groupPosition) {
                        result = m;
                        break;
                    }
                    if (m.isExpanded() || m.getId()==topGroup.getId()) {
                        Object o = getTreeGroup(m, i, groupPosition);
                        if (o instanceof Integer)
                        {
                            i = (Integer)o;
                        }
                        else
                        {
                            result = o;
                            break;
                        }
                    }
                }
                // Nothing matched under this parent, so the counter is returned and the caller
                // keeps numbering after this subtree; for position 9 in the example the top call
                // returns 4 and getGroup gives null.
                if (result == parent)
                {
                    result = i;
                }
            }
            return result;
        }
        @Override
        public final MenuGroup getGroup(int groupPosition) {
            MenuGroup group = null;
            Object result = null;
            
            if (groupPosition < 0)
                return group;
            
            // A position past the last visible node comes back as an Integer and leaves the result
            // null.
            result = getTreeGroup(topGroup, 0, groupPosition);
            if (result instanceof MenuGroup)
            {
                group = (MenuGroup)result;
            }
            
            return group;
        }

        @Override
        public final long getGroupId(int groupPosition) {
            // The flat position doubles as the id, and -1 marks a position with no node.
            return getGroup(groupPosition)==null?-1:groupPosition;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            View view = convertView;

            MenuGroup group = getGroup(groupPosition);
            // Nodes with submenus use SlidingMenuListGroupView and leaves use
            // SlidingMenuListItemView, matching the two types from getGroupType; a recycled view
            // of the other kind is dropped so a new one is created.
            if (group.getMenus().size() > 0) {
                if (view instanceof SlidingMenuListItemView)
                {
                    view = null;
                }
                if (view == null)
                {
                    view = new SlidingMenuListGroupView(context);
                }

                setGroupItem(groupPosition, (SlidingMenuListGroupView)view, false);
            } else {
                // A group view being discarded first has its bound node cleared.
                if (view instanceof SlidingMenuListGroupView)
                {
                    ((SlidingMenuListGroupView)view).setObject(null);
                    view = null;
                }
                if (view == null)
                {
                    view = new SlidingMenuListItemView(context);
                }

                SlidingMenuListItemView listItem = (SlidingMenuListItemView)view;
                listItem.getFirstText().setText(group.getName());
                listItem.setBadge(group.getBadge(), group.getBadgeColor());

                // Levels come from the last getGroupCount pass. With the top group at level 0, a
                // direct submenu gets (1 - 0) - 1 = 0 and a level 2 node gets 1 * 27 = 27.
                int indentation = (getGroup(groupPosition).getLevel() - topGroup.getLevel()) - 1;
                listItem.setIndentation(indentation * LEVEL_MARGIN_WIDTH);
            }

            return view;
        }
        
        /**
         * Binds a node to a group row. With buttonOnly, used for the pinned header, setExpanded
         * always gets false as its second argument. For list rows it gets true only when the view
         * already shows the same node object; this is checked before setObject replaces it, so a
         * recycled row that showed another node gets false.
         */
        private void setGroupItem(int groupPosition, SlidingMenuListGroupView groupView, boolean buttonOnly)
        {
            MenuGroup group = getGroup(groupPosition);
            if (buttonOnly) {
                groupView.setExpanded(group.isExpanded(), false);
            }
            else {
                if (groupView.getObject()==group) {
                    groupView.setExpanded(group.isExpanded(), true);
                }
                else
                {
                    groupView.setExpanded(group.isExpanded(), false);
                }
            }
            groupView.setObject(group);
            groupView.setText(group.getName());
            groupView.setIndentation(((group.getLevel()-topGroup.getLevel())-1) * LEVEL_MARGIN_WIDTH);
            // Only the top group's row is marked as centred.
            groupView.setCenter(group==topGroup);
            groupView.setBadge(group.getBadge(), group.getBadgeColor());
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        @Override
        public final int getTreeHeaderState(int groupPosition, int childPosition) {
            // getChildrenCount is always 0 in this adapter, so the first branch never runs and
            // every position reports state 0.
            final int childCount = getChildrenCount(groupPosition);
            
            if (groupPosition >= 0 && childCount != 0) {
                if (childPosition == childCount - 1) {
                    return 2;
                } else if (childPosition == -1
                        && !treeView.isGroupExpanded(groupPosition)) {
                    return 0;
                } else {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public final void configureTreeHeader(View header, int groupPosition,
                int childPosition, int alpha) {
            if (groupPosition >= 0) {
                // The header is the SlidingMenuListGroupView passed to setHeaderView in
                // onCreateView, so the cast holds; buttonOnly refreshes it without comparing
                // against its previous node.
                setGroupItem(groupPosition, (SlidingMenuListGroupView)header, true);
            }
        }

        @Override
        public final int getGroupTypeCount() {
            return 2;
        }
        
        @Override
        public final int getGroupType(int groupPosition) {
            MenuGroup group = getGroup(groupPosition);
            // Type 0 for nodes with submenus and 1 for leaves, within the two types declared by
            // getGroupTypeCount, so the list only hands back a recycled row of the same kind.
            return group.getMenus().size() > 0 ? 0 : 1;
        }

        @Override
        public final void onNeedRefreshData() {
        }
        
        @Override
        public final void onHeadViewClick(int groupPosition, int status) {
            // Keyed by flat position, so a stored status stays with the position rather than the
            // node when the visible tree changes.
            groupStatusMap.put(groupPosition, status);
        }
        
        @Override
        public final int getHeadViewClickStatus(int groupPosition) {
            if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
                return groupStatusMap.get(groupPosition);
            } else {
                return 0;
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_slide_menu, container, false);
        
        view.setOnClickListener(this);
        
        treeView = (IOSTreeView)view.findViewById(R.id.tree_view_sliding_menu);
        SlidingMenuListGroupView groupView = (SlidingMenuListGroupView)view.findViewById(R.id.menu_group_view);
        // The pinned header is the group view from this layout, which configureTreeHeader later
        // casts to SlidingMenuListGroupView.
        treeView.setHeaderView(groupView);
        treeView.setGroupIndicator(null);
        // A click flips the node's expanded flag in the model. For a leaf the click is consumed,
        // so the list does not toggle and no sync follows. For a node with submenus, returning
        // false lets the list expand or collapse the row, and its listener then calls
        // onGroupToggled to rebuild the visible rows.
        treeView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public final boolean onGroupClick(ExpandableListView listView, View view,
                    int groupPosition, long id) {
                boolean result = false;
                MenuGroup group = adapter.getGroup(groupPosition);
                if (group != null)
                {
                    group.setExpanded(!group.isExpanded());
                    if (group.getMenus().size()==0)
                    {
                        group.getJson();
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                }
                return result;
            }
        });
        treeView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public final void onGroupCollapse(int groupPosition) {
                onGroupToggled(groupPosition);
            }
        });
        treeView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public final void onGroupExpand(int groupPosition) {
                onGroupToggled(groupPosition);
            }
        });
        treeView.setOnGroupEvent(new IOSTreeView.OnGroupEventListener() {
            @Override
            public final boolean onGroupExpanding(int groupPosition)
            {
                return false;
            }
            
            @Override
            public final boolean onGroupCollapsing(int groupPosition)
            {
                return false;
            }
        });
        
        // If a root was set before the view existed it is bound here; otherwise setRootGroup binds
        // it once viewCreated is true.
        if (rootGroup != null)
            bindAdapter(rootGroup);
        
        viewCreated = true;
        return view;
    }
    
    private void setRootGroup(MenuGroup rootGroup)
    {
        this.rootGroup = rootGroup;

        if(viewCreated) {
            bindAdapter(rootGroup);
        }
    }
    private MenuGroup getRootGroup()
    {
        return rootGroup;
    }
    
    private void setMenuBadge(String id, int badge, int badgeColor)
    {
        if (this.rootGroup != null)
        {
            // Lookup is by id suffix over the root's descendants only, so the root itself is never
            // matched, and an id with no match changes nothing.
            MenuGroup group = this.rootGroup.getMenu(this.rootGroup, id);
            if (group != null)
            {
                group.setBadge(badge);
                group.setBadgeColor(badgeColor);
                
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void bindAdapter(MenuGroup rootGroup)
    {
        // Each binding creates a new adapter, which drops the per-position header status held by
        // the previous one, and then aligns the list's expanded rows with the model.
        adapter = new SlideMenuAdapter(rootGroup, getActivity().getBaseContext());
    
        treeView.setAdapter(adapter);
        
        syncExpandedGroups();
    }
    
    /**
     * True from onCreateView until onDetach; setRootGroup uses it to decide whether treeView can
     * be bound yet.
     */
    private boolean viewCreated=false;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        viewCreated=false;
    }
    
    private static void doNothing()
    {
        return;
    }
    
    @Override
    public void onClick(View v) {
    }
    
    /**
     * Node of the menu tree. Its level is not fixed: getGroupCount overwrites it on every node it
     * visits, while nodes under a collapsed node keep the level from an earlier pass.
     */
    public final class MenuGroup implements Serializable
    {
        private String id;
        
        public final String getId() {
            return id;
        }
        public final void setId(String id) {
            this.id = id;
        }

        private String json;
        
        public final String getJson() {
            return json;
        }
        public final void setJson(String json) {
            this.json = json;
        }

        private String name;
        
        public final String getName() {
            return name;
        }
        public final void setName(String name) {
            this.name = name;
        }
        
        private int badge;
        
        public final int getBadge() {
            return badge;
        }
        public final void setBadge(int badge) {
            this.badge = badge;
        }

        private int badgeColor;
        
        public final int getBadgeColor() {
            return badgeColor;
        }
        public final void setBadgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
        }
        /**
         * Submenus in display order; getTreeGroup and getGroupCount both walk this list in order,
         * so the order defines the flat positions.
         */
        private ArrayList<MenuGroup> menus = new ArrayList<MenuGroup>();
        
        public final ArrayList<MenuGroup> getMenus() {
            return menus;
        }
        
        private int level;
        
        public final int getLevel() {
            return level;
        }
        public final void setLevel(int level) {
            this.level = level;
        }
        
        private boolean expanded;
        
        public final boolean isExpanded() {
            return expanded;
        }
        public final void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
        
        /**
         * Example: top T with A (expanded, three leaf submenus) and B (collapsed, two submenus)
         * gives 1 for T + 2 for A and B + 3 for A's leaves + 0 for B's = 6. The level argument is
         * stored on each visited node and grows by one per depth.
         */
        public final int getGroupCount(boolean self, boolean onlyExpanded, int level) {
            int result = self?1:0;
            
            this.level = level;
            
            // The condition reduces to self || !onlyExpanded || expanded, so the starting node
            // always counts its submenus, whatever its own flag.
            if (!self && (!onlyExpanded || expanded) || self) {
                result += menus.size();
                for (MenuGroup menu:menus)
                    result += menu.getGroupCount(false, onlyExpanded, level+1);
            }
            
            return result;
        }
        
        public final MenuGroup getMenu(MenuGroup menuGroup, String id)
        {
            MenuGroup result = null;
            
            for (MenuGroup menu:menuGroup.menus)
            {
                // Matching uses endsWith, so id 7 also matches a node whose id is 17. The search
                // is depth first, and the first match in menu order wins.
                if (menu.getId().endsWith(id))
                {
                    result = menu;
                    break;
                }
                else
                {
                    result = getMenu(menu, id);
                    if (result != null)
                        break;
                }
            }
            
            return result;
        }
    }
    
    public final void onGroupToggled(int groupPosition)
    {
        // Toggles caused by syncExpandedGroups itself are ignored through the syncing flag, and
        // nothing runs before an adapter is bound.
        if (!syncing && adapter != null)
        {
            adapter.getGroup(groupPosition);
            syncExpandedGroups();
        }
    }
    
    private void syncExpandedGroups()
    {
        syncing = true;
        
        int count = adapter.getGroupCount();
        // Position 0, the top group, is skipped here and handled after the refresh. Rows have no
        // children, so collapsing a list row does not shift later positions, and the count taken
        // before the loop stays valid.
        for (int i=1; i<count; i++)
        {
            MenuGroup group = adapter.getGroup(i);
            if (group != null && !group.isExpanded() && treeView.isGroupExpanded(i))
            {
                treeView.collapseGroup(i);
            }
        }
        // Refreshes the row count so the list matches the new visible tree before the expand pass;
        // the count is read again afterwards for the same reason.
        adapter.notifyDataSetChanged();
        
        // The top group's row is expanded in the list only when its model flag is set, although
        // its submenus are listed either way.
        if (adapter.topGroup.isExpanded() && !treeView.isGroupExpanded(0))
            treeView.expandGroup(0);
        
        count = adapter.getGroupCount();
        for (int i=1; i<count; i++)
        {
            MenuGroup group = adapter.getGroup(i);
            if (group != null && group.isExpanded() && !treeView.isGroupExpanded(i))
            {
                treeView.expandGroup(i);
            }
        }
        
        syncing = false;
    }
    
    /**
     * Runs the expand half of syncExpandedGroups on its own, without the syncing guard or a data
     * refresh, so each expandGroup call it makes still reaches onGroupToggled through the expand
     * listener.
     */
    private void expandTopGroups()
    {
        if (adapter.topGroup.isExpanded() && !treeView.isGroupExpanded(0))
            treeView.expandGroup(0);
        
        int count = adapter.getGroupCount();
        for (int i=1; i<count; i++)
        {
            MenuGroup group = adapter.getGroup(i);
            if (group != null && group.isExpanded() && !treeView.isGroupExpanded(i))
            {
                treeView.expandGroup(i);
            }
        }
    }
    
    /**
     * Runs the collapse half of syncExpandedGroups, again without the syncing guard or a data
     * refresh.
     */
    private void collapseGroups()
    {
        int count = adapter.getGroupCount();
        for (int i=1; i<count; i++)
        {
            MenuGroup group = adapter.getGroup(i);
            if (group != null && !group.isExpanded() && treeView.isGroupExpanded(i))
            {
                treeView.collapseGroup(i);
            }
        }
    }
}
