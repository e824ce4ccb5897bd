/*
 * Hosts a two-page address book: a pager whose page 0 is a group list and page 1 is a user index
 * list, with two radio tabs above it kept in step with the pager. The child fragments are created
 * lazily, cached in fields and reused each time the view is rebuilt. The core service binder
 * arrives through onCoreServiceBound and is stored. It is forwarded to every child that exists,
 * and to each child at creation if the binder is already held. onCoreServiceUnbound clears the
 * binder and notifies the children the same way.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceListener;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.Logger2;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * 通讯录的Fragment页
 */
public class AddressBookFragment extends BaseFragment implements CoreServiceListener {
    /**
     * Callback fired on each page selection, before the matching tab is checked.
     */
    public static interface PageSelectionListener {
        void onPageChanged();
    }

    // 好友和群聊的Fragment
    public List<Fragment> fragments = new ArrayList<Fragment>();

    // ViewPager控件
    private IndexViewPager pager;

    // 按钮组中的好友/群聊的按钮
    private RadioButton groupsTab, contactsTab;

    /**
     * Last bound binder, or null once unbound; used to bind children created later.
     */
    private CoreService.CoreBinder coreService2;

    private GroupFragment groupFragment;

    private IndexesUsersFragment indexesUsersFragment;

    public PageSelectionListener pageListener;

    public class AddressBookFragmentViewPagerAdapter extends FragmentViewPagerAdapter {
        public AddressBookFragmentViewPagerAdapter(FragmentManager fm, ViewPager vp, List<Fragment> fragmentList) {
            super(fm, vp, fragmentList);
        }
    }

    private static boolean alwaysFalse() {
        return false;
    }

    @Override
    protected void addReceiverActions(IntentFilter filter) {
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    @Override
    protected void onRefreshData() {
        if (getActivity() == null)
            return;
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * Stores the binder first, so children created afterwards by the getters are bound at
     * creation, then passes it to the children that already exist.
     */
    @Override
    public void onCoreServiceBound(CoreService.CoreBinder coreService) {
        coreService2 = coreService;
        if (groupFragment != null) {
            groupFragment.onCoreServiceBound(coreService);
        }
        if (indexesUsersFragment != null) {
            indexesUsersFragment.onCoreServiceBound(coreService);
        }
    }

    @Override
    public void onCoreServiceUnbound() {
        coreService2 = null;
        if (groupFragment != null) {
            groupFragment.onCoreServiceUnbound();
        }
        if (indexesUsersFragment != null) {
            indexesUsersFragment.onCoreServiceUnbound();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the group list once, with header and group mode enabled, and returns the cached
     * instance afterwards; a new instance is bound immediately if the binder is already held.
     */
    private GroupFragment getGroupFragment() {
        if (groupFragment == null) {
            GroupFragment fragment = new GroupFragment();
            Bundle args = new Bundle();
            args.putBoolean(GroupFragment.ARG_SHOW_HEADER, true);
            args.putBoolean(GroupFragment.ARG_GROUP_MODE, true);
            fragment.setArguments(args);
            groupFragment = fragment;
            if (coreService2 != null) {
                fragment.onCoreServiceBound(coreService2);
            }
        }
        return groupFragment;
    }

    /**
     * Creates the user index list once with its header enabled, binding it at creation when a
     * binder is held, and returns the cached instance afterwards.
     */
    private IndexesUsersFragment getIndexesUsersFragment() {
        if (indexesUsersFragment == null) {
            IndexesUsersFragment fragment = new IndexesUsersFragment();
            Bundle args = new Bundle();
            args.putBoolean(IndexesUsersFragment.KEY_SHOW_HEADER, true);
            fragment.setArguments(args);
            indexesUsersFragment = fragment;
            Logger2.ignoreTrace();
            if (coreService2 != null) {
                fragment.onCoreServiceBound(coreService2);
            }
        }
        return indexesUsersFragment;
    }

    private PageSelectionListener getPageListener() {
        return pageListener;
    }

    private void setPageListener(PageSelectionListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Falls back to page 0 when the view has not been created or the adapter is not set yet.
     */
    private int getCurrentPage() {
        return pager != null && pager.getAdapter() != null ? pager.getCurrentItem() : 0;
    }

    /**
     * Ignored before the pager has an adapter; jumps without smooth scrolling, and the pager's
     * page listener then checks the matching tab.
     */
    public void setCurrentPage(int page) {
        if (pager != null && pager.getAdapter() != null) {
            pager.setCurrentItem(page, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing first keeps the list at two entries when the view is recreated; the getters
        // return the same cached children.
        fragments.clear();
        fragments.add(getGroupFragment());
        fragments.add(getIndexesUsersFragment());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_address_book, container, false);
        pager = (IndexViewPager) view.findViewById(R.id.address_book_pager);
        pager.setScanScroll(true);
        pager.setCurrentItem(0);
        pager.setAdapter(new AddressBookFragmentViewPagerAdapter(getChildFragmentManager(), pager, fragments));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                PageSelectionListener listener = getPageListener();
                if (listener != null)
                    listener.onPageChanged();
                // Positions map to tabs: 0 to groups, 1 to contacts; other positions leave the
                // tabs unchanged.
                switch (position) {
                    case 0:
                        groupsTab.setChecked(true);
                        break;
                    case 1:
                        contactsTab.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Re-sends the held binder to both children, so a child created in an earlier view pass is
        // bound; a child created by the getters above receives it a second time.
        if (coreService2 != null) {
            if (groupFragment != null) {
                groupFragment.onCoreServiceBound(coreService2);
            }
            if (indexesUsersFragment != null) {
                indexesUsersFragment.onCoreServiceBound(coreService2);
            }
        }
        SegmentedRadioGroup segmentContacts = (SegmentedRadioGroup) view.findViewById(R.id.segment_contacts);
        segmentContacts.setTintColor(getResources().getColor(R.color.addressbook_segmented_color), getResources().getColor(R.color.addressbook_segmented_text_color));
        groupsTab = (RadioButton)view.findViewById(R.id.address_book_groups);
        contactsTab = (RadioButton)view.findViewById(R.id.address_book_contacts);
        // Page 0 is shown first, so the groups tab starts checked.
        groupsTab.setChecked(true);
        groupsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCurrentPage(0);
            }
        });
        contactsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCurrentPage(1);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
