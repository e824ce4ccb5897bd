/*
 * Lists the apps held by IMClientApplication's apps manager in an IOSTreeView, grouped into
 * single-letter sections, with '#' collecting everything else. SubscriptionsAdapter rebuilds its
 * sections from the manager when it is constructed and on every notifyDataSetChanged. After each
 * rebuild every section is expanded and the IndexSliderBar is refilled, so touching a letter
 * scrolls to its section. The appsReady broadcast and the tree header's data request both call
 * scheduleRefresh from the base fragment, and onRefreshData notifies the adapter. The adapter is
 * built only once the core service is bound and the view exists; a status view appears when there
 * are no sections, and tapping an app opens ChatActivity for it.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Logger2;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kxh.vstyle.cn.R;

public class SubscriptionsFragment extends BaseFragment {
    
    private IOSTreeView treeView;
    private SubscriptionsAdapter adapter;
    private IndexSliderBar indexSlider;
    private BlankStatusActionView statusView;
    
    /**
     * Each section is a group whose children are its apps, kept in the order getSections sorts
     * them: A to Z with '#' last.
     */
    public final class SubscriptionsAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter, Serializable
    {
        private final class Section {
            String title;
            ArrayList<AppInfo> contacts = new ArrayList<AppInfo>();
        }
        
        /**
         * Rebuilt in place by getSections; updateStatusView reads its size directly.
         */
        private ArrayList<Section> sections = new ArrayList<Section>();
        
        public SubscriptionsAdapter() {
            getSections();
        }
        
        @Override
        public final int getGroupCount() {
            // Every count request also refreshes the empty-state view, so it follows the current
            // sections whenever the list or slider asks for the count.
            updateStatusView();
            return sections.size();
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
             // A negative position yields 0 instead of an index error.
             return groupPosition<0?0:sections.get(groupPosition).contacts.size();
        }

        @Override
        public final Section getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        @Override
        public final AppInfo getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0)
                return null;
            getActivity().getApplication();
            return sections.get(groupPosition).contacts.get(childPosition);
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            return (groupPosition * 31) + childPosition;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }
        
        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // Only section views are ever returned as group rows, so a recycled group view can be
            // cast back, and a new one is created only on first use.
            ListSectionView section = (ListSectionView)convertView;
            if (section == null) {
                section = new ListSectionView(getActivity());
            }
            section.setTitle(getGroup(groupPosition).title);
            return section;
        }
        @Override
        public final View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // New rows are switched to single-line mode once, and recycled rows keep that mode.
            ListItemView item = (ListItemView)convertView;
            if (item == null) {
                item = new ListItemView(getActivity());
                item.setSingleLineTextMode();
            }
            item.setApp(getChild(groupPosition, childPosition), false);
            return item;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public final int getTreeHeaderState(int groupPosition, int childPosition) {
           // In a section of 3 apps, child 2 gives 2. The section's own row (childPosition -1)
           // gives 0 when collapsed and 1 when expanded, and any other child gives 1. For an empty
           // section childCount - 1 is -1, so its row returns 2.
           final int childCount = getChildrenCount(groupPosition);
          
           if (groupPosition >= 0) {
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
            
            // The header was created as a ListSectionView in onCreateView, so the cast holds; only
            // its title is refreshed.
            if (groupPosition >= 0) {
                ListSectionView listSectionView = (ListSectionView)header;
                listSectionView.setTitle(getGroup(groupPosition).title);
            }
        }

        @Override
        public final void onNeedRefreshData() {
            scheduleRefresh();
        }
        
        @Override
        public final void onHeadViewClick(int groupPosition, int status) {
            
        }
        
        @Override
        public final int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }
        
        @Override
        public final void notifyDataSetChanged() {
            // Sections are rebuilt from the data manager before notifying. Then
            // expandAndBuildIndexes expands every section and rebuilds the slider.
            getSections();
            super.notifyDataSetChanged();
            
            expandAndBuildIndexes();
        }
        
        private void getSections() {
            // Sections are cleared and rebuilt from scratch on every call, so removed apps drop
            // out and positions are reassigned.
            sections.clear();
            
            getActivity().getApplication();
            for (AppInfo contact : IMClientApplication.getAppsManager().apps)
            {
                String namePY = contact.getNamePY();
                String p;
                // Examples: namePY 'zhang' gives 'Z'. Empty namePY with name 'apple' gives 'A'.
                // Empty namePY with name '3D' gives '3', which the range check below turns into
                // '#'. No name at all gives '#'.
                if (namePY == null || namePY.length()==0)
                {
                    if (contact.getName() == null || contact.getName().length()==0)
                        p = "#";
                    else
                        p = contact.getName().substring(0, 1).toUpperCase();
                }
                else
                {
                    p = namePY.substring(0, 1).toUpperCase();
                }
                // Anything outside 'A' to 'Z' after upper-casing, including digits and other
                // scripts, falls into '#', so there are at most 27 sections.
                if (p.charAt(0) < 'A' || p.charAt(0) > 'Z')
                    p = "#";
                boolean exists = false;
                Section section = null;
                // Linear search for an existing section with the same title, short because titles
                // are limited to 27 values.
                for (int i=0; i<sections.size(); i++)
                {
                    section = sections.get(i);
                    if (section.title.equals(p))
                    {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                {
                    section = new Section();
                    section.title = p;
                    sections.add(section);
                }
                
                // An app already in the section, judged by equals, is not added a second time.
                if (!section.contacts.contains(contact))
                    section.contacts.add(contact);
            }
            
            // "#" sorts after the letters
            Collections.sort(sections, new Comparator() {
                @Override
                public final int compare(Object object1, Object object2)
                {
                    Section section1 = (Section)object1;
                    Section section2 = (Section)object2;
                    String s1 = section1.title;
                    String s2 = section2.title;
                    // '_' (0x5F) compares greater than 'Z' (0x5A), so mapping '#' to it puts that
                    // section after every letter.
                    s1 = s1.equals("#")?"_":s1;
                    s2 = s2.equals("#")?"_":s2;
                    return s1.compareTo(s2);
                }
            });
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        indexSlider = (IndexSliderBar)view.findViewById(R.id.tree_view_subscriptions_slider);
        indexSlider.setTextView((TextView)view.findViewById(R.id.text_indexes_label));
        // Selects the first section whose title starts with the touched letter, ignoring case; a
        // letter with no section leaves the list where it is.
        indexSlider.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener(){
            @Override
            public final void onTouchingLetterChanged(String section) {
                if (adapter != null) {
                    int groupCount = adapter.getGroupCount();
                    for (int groupIndex=0; groupIndex<groupCount; groupIndex++) {
                        if (adapter.getGroup(groupIndex).title.substring(0, 1).equalsIgnoreCase(section))
                        {
                            treeView.setSelectedGroup(groupIndex);
                            break;
                        }
                    }
                }
            }
        });
        
        treeView = (IOSTreeView)view.findViewById(R.id.tree_view_subscriptions);
        // The pinned header is a ListSectionView, which configureTreeHeader relies on when it
        // casts.
        treeView.setHeaderView(new ListSectionView(getActivity().getBaseContext()));
        treeView.setGroupIndicator(null);
        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public final boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id)
            {
                // The click is always consumed, and the tapped app is passed to
                // ChatActivity.start.
                ChatActivity.start(getActivity(), adapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        
        // Hidden until updateStatusView finds an adapter with zero sections.
        statusView = (BlankStatusActionView)view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);
        // Forces updateAdapter to build a new adapter for this new tree view instead of
        // reusing one bound to an older view.
        adapter = null;
        
        updateAdapter();
        
        return view;
    }
    
    @Override
    protected final void addReceiverActions(IntentFilter filter) {
        // Only the appsReady broadcast is registered, and onBroadcastReceived answers it by
        // scheduling a refresh.
        filter.addAction(BroadcastActions.appsReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected final void onDataReady() {
        
    }

    @Override
    protected final void onRefreshData() {
        // Goes through the adapter's notifyDataSetChanged, which rebuilds the sections, re-expands
        // them and rebuilds the slider.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);
        // The service can bind before or after onCreateView; if the view is not there yet,
        // onCreateView builds the adapter later.
        if(treeView != null) {
            updateAdapter();
        } else {
            updateStatusView();
        }
    }
    
    private void updateAdapter() {
        // Both the core service and an attached activity are required; without them no adapter is
        // built and only the status view is updated.
        if (coreService != null && getActivity() != null) {
            getActivity().getApplication();
            // A new adapter builds its sections in its constructor, so only expansion and indexing
            // remain to be done here.
            if (adapter == null) {
                getClass().getName();
                Logger2.ignoreEvent();
                adapter = new SubscriptionsAdapter();
                treeView.setAdapter(adapter);
                expandAndBuildIndexes();
            }
            else {
                // An existing adapter rebuilds, re-expands and re-indexes itself through its
                // notifyDataSetChanged.
                adapter.notifyDataSetChanged();
            }
        }
        updateStatusView();
    }
    private void expandAndBuildIndexes() {
        // Every rebuild expands every section again, so any section the user collapsed reopens.
        for (int i=0, n = adapter.getGroupCount(); i < n; i++) {
            treeView.expandGroup(i);
        }
        
        buildIndexes();
    }
    
    private void buildIndexes() {
        if (adapter != null) {
            int groupCount = adapter.getGroupCount();
            String[] indexes = new String[groupCount];
            String[] captionIndexes = new String[groupCount];
            for (int i=0; i<groupCount; i++)
            {
                SubscriptionsAdapter.Section group = adapter.getGroup(i);
                indexes[i] = group.title.substring(0, 1);
                captionIndexes[i] = group.title;
            }
            indexSlider.setIndexes(indexes);
            indexSlider.setCaptionIndexes(captionIndexes);
        }
        // The slider is made invisible, keeping its layout space, when there is one section or
        // none; with no adapter the indexes set earlier decide.
        indexSlider.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE: View.VISIBLE);
    }
    
    private void updateStatusView() {
        if(this.statusView!=null)
        {
            // A missing adapter counts as not empty, so the status view stays hidden until
            // sections have been built once.
            if (adapter != null && adapter.sections.size() == 0)
            {
                statusView.setActionButtonVisible(false);
                getActivity().getApplication();
                // The message is the resource string followed by the app manager's suffix.
                statusView.setStatusText(getResources().getString(R.string.not_exists_any_subscriptions)
                        + IMClientApplication.getAppManager().suffix);
                statusView.setVisibility(View.VISIBLE);
            }
            else
            {
                statusView.setVisibility(View.GONE);
            }
        }
    }
}
