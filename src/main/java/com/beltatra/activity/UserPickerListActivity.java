/*
 * Screen for picking users or teams. A caller launches it with startPicker or startPickerWithIds,
 * which pack the picker type, limits and excluded user ids into intent extras; applyIntentExtras
 * reads them back and shows one list fragment for that type. Each fragment reports picks through
 * one of two selection listeners, which enforce the maximum count and the excluded list and store
 * the choice through UserPickerToolbar's static object methods, so one selection is shared by all
 * fragments and the toolbar. A toolbar change refreshes every created fragment and resyncs the
 * select-all box. The screen finishes with RESULT_OK or code 1, carrying the launching intent.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.lifecycle.Lifecycle;
import com.beltatra.model.Team;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.List;

public class UserPickerListActivity extends BaseFragmentActivity {
    /**
     * Extra keys written by startPickerWithIds and read back in applyIntentExtras; both
     * sides must use the same constants.
     */
    private static final String TYPE = "type";
    private static final String TITLE = "title";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers";
    private static final String GROUP_ID = "groupId";
    private static final String TEAM_ID = "teamId";

    public static int requestCode = 1;

    private LinearLayout topToolbarLayout;
    UserPickerToolbar toolbar;

    private PublicTitleFragment titleFragment;

    /**
     * Fragments are created lazily, one per picker type, and stay null until first requested,
     * which is why every method that touches them checks for null first.
     */
    IndexesUsersFragment contactsFragment;
    GroupFragment teamsFragment;
    GroupFragment discussionFragment;
    StructureFragment myStructureFragment;
    StructureFragment allStructureFragment;
    CheckBox selectAllCheckBox;
    /**
     * Set from the intent; getCurrentFragment uses it to decide which fragment is live.
     */
    private UserPickerType type;
    private String title;
    private boolean showDevice;
    private boolean allowPickTeam;
    private int minLimit;
    /**
     * 0 means no upper limit, because both listeners test maxLimit > 0 before rejecting; a value
     * of 1 also hides the top toolbar.
     */
    private int maxLimit;
    /**
     * Ids the caller excluded; null means every user may be picked.
     */
    private List<Long> unSelectableUsers;
    /**
     * Selection callback for the team and discussion lists, which pick Team objects; unlike the
     * user listener it has no exclusion list and no toast throttle.
     */
    private UserPickerActivity.TeamSelectionListener userPickListener = new UserPickerActivity.TeamSelectionListener() {
        @Override
        public boolean selectTeam(Team user) {
            // Full selection: with maxLimit 3 and three items already held, a fourth pick is
            // rejected with a toast, unless the toolbar's own limit is 1, in which case the old
            // pick is cleared so the new one replaces it.
            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() != 1) {
                    Toast.makeText(UserPickerListActivity.this, String.format(UserPickerListActivity.this.getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    UserPickerToolbar.clearObjects();
                }
            }
            UserPickerToolbar.addObject(user);

            // During select-all the toolbar is refreshed once at the end instead of after each
            // item.
            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAll();
            return true;
        }

        @Override
        public boolean deselectTeam(Team user) {
            UserPickerToolbar.removeObject(user);

            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAll();
            return true;
        }

        @Override
        public boolean isSelectionEnabled() {
            return true;
        }

        @Override
        public boolean isTeamSelected(Team user) {
            return UserPickerToolbar.containsObject(user);
        }
    };

    /**
     * Time of the last toast from the user listener, so that at most one toast shows per second
     * when many rejected picks arrive together, such as during select-all.
     */
    private long lastToastTime = 0;
    /**
     * Selection callback for the contacts and structure lists, which pick user ids.
     */
    private UserPickerActivity.UserSelectionListener userIdPickListener = new UserPickerActivity.UserSelectionListener() {
        @Override
        public boolean canSelectUser(Long user) {
            return unSelectableUsers == null || !unSelectableUsers.contains(user);
        }

        @Override
        public boolean selectUser(Long user) {
            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() != 1) {
                    // Toast only if more than 1000 ms have passed since the previous one.
                    if (System.currentTimeMillis() - lastToastTime > 1000) {
                        Toast.makeText(UserPickerListActivity.this, String.format(UserPickerListActivity.this.getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                        lastToastTime = System.currentTimeMillis();
                    }
                    return false;
                } else if (canSelectUser(user)) {
                    UserPickerToolbar.clearObjects();
                }
            }
            // Excluded users are checked after the limit, so with a full multi-pick selection the
            // limit message is shown rather than this one.
            if (!canSelectUser(user)) {
                if (System.currentTimeMillis() - lastToastTime > 1000) {
                    Toast.makeText(UserPickerListActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
                return false;
            }
            UserPickerToolbar.addObject(user);

            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAll();
            return true;
        }

        @Override
        public boolean deselectUser(Long user) {
            UserPickerToolbar.removeObject(user);

            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAll();
            return true;
        }

        @Override
        public boolean isUserSelected(Long user) {
            return UserPickerToolbar.containsObject(user);
        }
    };
    /**
     * Lets structure fragments put their current heading into the title bar.
     */
    private StructureFragment.StructureTitleListener structureTitleListener = new StructureFragment.StructureTitleListener() {
        @Override
        public final void onTitleChanged(String text) {
            titleFragment.setTitle(text);
        }
    };

    /**
     * Passes 0 for both ids, the same value applyIntentExtras uses when they are absent.
     */
    public static void startPicker(Context context, UserPickerType type, String title, boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectableUsers) {
        startPickerWithIds(context, type, title, allowPickTeam, showDevice, minLimit, maxLimit, unSelectableUsers, 0, 0);
    }

    /**
     * Starts the picker for a result with request code 1, so context must be an Activity or the
     * cast fails. The title and excluded list are stored only when non-null, and applyIntentExtras
     * then leaves them unset.
     */
    public static void startPickerWithIds(Context context, UserPickerType type, String title, boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectableUsers, long teamId, long groupId) {
        Intent it = new Intent(context, UserPickerListActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(TYPE, type.value());
        if (title != null) {
            extras.putString(TITLE, title);
        }
        extras.putBoolean(SHOW_DEVICE, showDevice);
        extras.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
        extras.putInt(MIN_LIMIT, minLimit);
        extras.putInt(MAX_LIMIT, maxLimit);
        if (unSelectableUsers != null) {
            // The list is cast to Serializable, so the caller's List must be a serializable
            // implementation such as ArrayList or the cast throws.
            extras.putSerializable(UN_SELECT_ABLE_USERS, (Serializable) unSelectableUsers);
        }
        extras.putLong(TEAM_ID, teamId);
        extras.putLong(GROUP_ID, groupId);
        it.putExtras(extras);
        ((Activity)context).startActivityForResult(it, 1);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * This screen uses no broadcasts or delayed work, so the base-class hooks are left empty.
     */
    @Override
    protected final void setupIntentFilter(IntentFilter f) {

    }

    @Override
    protected final void handleBroadcast(Intent intent) {

    }

    @Override
    protected final void onDelayExpired() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is set up with defaults first; applyIntentExtras may then replace
        // the title with the one passed in.
        setContentView(R.layout.activity_user_picker_list);

        // The title fragment and the views must be found before applyIntentExtras, which sets the
        // title and the toolbar visibility.
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        toolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
        topToolbarLayout = (LinearLayout) findViewById(R.id.view_top_toolbar);
        selectAllCheckBox = (CheckBox) findViewById(R.id.checkbox_select_all);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionStyle();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.listener = titleBarListener;
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));

        // Any selection change made through the toolbar refreshes every created fragment so their
        // checkmarks match the shared selection.
        toolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
            @Override
            public void onSelectionChanged() {
                if (discussionFragment != null) {
                    discussionFragment.refreshList();
                }
                if (contactsFragment != null) {
                    contactsFragment.refreshList();
                }
                if (allStructureFragment != null) {
                    allStructureFragment.refreshList();
                }

                if (myStructureFragment != null) {
                    myStructureFragment.refreshList();

                }
                if (teamsFragment != null) {
                    teamsFragment.refreshList();
                }
                updateSelectAll();
            }

            @Override
            public void onSelectionCleared() {
                if (discussionFragment != null) {
                    discussionFragment.refreshList();
                }
                if (contactsFragment != null) {
                    contactsFragment.refreshList();
                }
                if (allStructureFragment != null) {
                    allStructureFragment.refreshList();
                }

                if (myStructureFragment != null) {
                    myStructureFragment.refreshList();

                }
                if (teamsFragment != null) {
                    teamsFragment.refreshList();
                }
                updateSelectAll();
            }

            @Override
            public void onConfirm() {
                // The launching intent is returned as the result data.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
        // selectingAll stays raised for the whole bulk operation and is reset in finally, so an
        // exception cannot leave per-item refreshes switched off; the toolbar then refreshes once.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectingAll = true;
                try {
                    if (selectAllCheckBox.isChecked()) {
                        getCurrentFragment().selectAll();
                    } else {
                        getCurrentFragment().deselectAll();
                    }
                } finally {
                    selectingAll = false;
                    toolbar.refresh();
                }
            }
        });
        // Runs last because it needs the views and listeners set up above.
        applyIntentExtras();
    }

    /**
     * Reads the extras into fields and shows the fragment for the type. Also called from
     * onNewIntent, where fragments created earlier are reused with the settings they got then, and
     * title keeps its previous value if the new intent has no TITLE extra.
     */
    private void applyIntentExtras() {
        Intent intent = getIntent();
        // A missing type extra defaults to CONTACTS (value 0), and unknown values also map to
        // CONTACTS.
        type = UserPickerType.valueOf(intent.getIntExtra(TYPE, UserPickerType.CONTACTS.value));
        if (intent.hasExtra(TITLE)) {
            title = intent.getStringExtra(TITLE);
        }
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        unSelectableUsers = (List<Long>) intent.getSerializableExtra(UN_SELECT_ABLE_USERS);
        long groupId = intent.getLongExtra(GROUP_ID, 0);
        long teamId = intent.getLongExtra(TEAM_ID, 0);
        if (title != null && title.length() > 0) {
            titleFragment.setTitle(title);
        }
        // A single-pick picker (maxLimit 1) hides the top toolbar.
        topToolbarLayout.setVisibility(maxLimit == 1 ? View.GONE : View.VISIBLE);
        BaseFragment fragment;
        switch (type) {
            case CONTACTS:
                fragment = getContactsFragment();
                break;
            case TEAMS:
                fragment = getTeamsFragment();
                break;
            case DISCUSSION:
                fragment = getDiscussionFragment();
                break;
            case MY_STRUCTURES:
                fragment = getMyStructureFragment(teamId, groupId);
                break;
            case ALL_STRUCTURES:
                fragment = getAllStructureFragment(teamId, groupId);
                break;
            default:
                fragment = null;
                break;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_user_list, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Both structure getters build the same arguments and differ only in
     * ARGUMENT_ONLY_SHOW_MY_COMPANY; teamId and groupId are read only on the first call, since
     * later calls return the cached fragment.
     */
    private StructureFragment getAllStructureFragment(long teamId, long groupId) {
        if (allStructureFragment == null) {
            allStructureFragment = new StructureFragment();
            Bundle args = new Bundle();
            args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
            args.putLong("ARGUMENT_TOP_GROUP", groupId);
            args.putLong("ARGUMENT_TEAM", teamId);
            allStructureFragment.setArguments(args);
            allStructureFragment.selectMode = true;
            allStructureFragment.selectionListener = userIdPickListener;
            // If the service is already bound it is handed over now; otherwise onServiceConnected
            // does it later.
            if (coreService != null) {
                allStructureFragment.onCoreServiceBound(coreService);
            }
            allStructureFragment.titleListener = structureTitleListener;
        }
        return allStructureFragment;
    }

    private StructureFragment getMyStructureFragment(long teamId, long groupId) {
        if (myStructureFragment == null) {
            myStructureFragment = new StructureFragment();
            Bundle args = new Bundle();
            args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", true);
            args.putLong("ARGUMENT_TOP_GROUP", groupId);
            args.putLong("ARGUMENT_TEAM", teamId);
            myStructureFragment.setArguments(args);
            myStructureFragment.selectMode = true;
            myStructureFragment.selectionListener = userIdPickListener;
            if (coreService != null) {
                myStructureFragment.onCoreServiceBound(coreService);
            }
            myStructureFragment.titleListener = structureTitleListener;
        }
        return myStructureFragment;
    }

    /**
     * Discussion and team lists are both GroupFragment and differ only in objectInfoMode; pickMode
     * follows allowPickTeam.
     */
    private GroupFragment getDiscussionFragment() {
        if (discussionFragment == null) {
            discussionFragment = new GroupFragment();
            discussionFragment.selectMode = true;
            discussionFragment.objectInfoMode = false;
            discussionFragment.pickMode = allowPickTeam;
            discussionFragment.pickerCallback = userPickListener;
            if (coreService != null) {
                discussionFragment.onCoreServiceBound(coreService);
            }
        }
        return discussionFragment;
    }

    private IndexesUsersFragment getContactsFragment() {
        if (contactsFragment == null) {
            contactsFragment = new IndexesUsersFragment();
            contactsFragment.selectMode = true;
            // showDevice is passed on as showTopSection.
            contactsFragment.showTopSection = showDevice;
            contactsFragment.selectionListener = userIdPickListener;
            if (coreService != null) {
                contactsFragment.onCoreServiceBound(coreService);
            }
        }
        return contactsFragment;
    }

    private GroupFragment getTeamsFragment() {
        if (teamsFragment == null) {
            teamsFragment = new GroupFragment();
            teamsFragment.selectMode = true;
            teamsFragment.objectInfoMode = true;
            teamsFragment.pickMode = allowPickTeam;
            teamsFragment.pickerCallback = userPickListener;
            if (coreService != null) {
                teamsFragment.onCoreServiceBound(coreService);
            }
        }
        return teamsFragment;
    }

    /**
     * Hands the newly bound service to every fragment created so far, then refreshes the toolbar
     * and resyncs the select-all box.
     */
    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        if (contactsFragment != null) {
            contactsFragment.onCoreServiceBound(coreService);
        }
        if (teamsFragment != null) {
            teamsFragment.onCoreServiceBound(coreService);
        }
        if (discussionFragment != null) {
            discussionFragment.onCoreServiceBound(coreService);
        }
        if (myStructureFragment != null) {
            myStructureFragment.onCoreServiceBound(coreService);
        }
        if (allStructureFragment != null) {
            allStructureFragment.onCoreServiceBound(coreService);
        }
        if (toolbar != null) {
            toolbar.refresh();
        }
        // Same sync as updateSelectAll but without the selectingAll check, and guarded in case the
        // views have not been looked up yet.
        if (getCurrentFragment() != null && selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(getCurrentFragment().isEnabled());
            selectAllCheckBox.setVisibility(getCurrentFragment().hasUsers() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tells each created fragment that the service is gone.
     */
    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (contactsFragment != null) {
            contactsFragment.onCoreServiceUnbound();
        }
        if (teamsFragment != null) {
            teamsFragment.onCoreServiceUnbound();
        }
        if (discussionFragment != null) {
            discussionFragment.onCoreServiceUnbound();
        }
        if (myStructureFragment != null) {
            myStructureFragment.onCoreServiceUnbound();
        }
        if (allStructureFragment != null) {
            allStructureFragment.onCoreServiceUnbound();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before applyIntentExtras, which reads getIntent().
        setIntent(intent);
        applyIntentExtras();
    }

    /**
     * Returns the fragment matching the current picker type, which is the one on screen.
     */
    final Lifecycle getCurrentFragment() {
        // Returns null before type is set or when the fragment for that type has not been created.
        if (type == UserPickerType.CONTACTS) {
            return contactsFragment;
        } else if (type == UserPickerType.TEAMS) {
            return teamsFragment;
        } else if (type == UserPickerType.DISCUSSION) {
            return discussionFragment;
        } else if (type == UserPickerType.MY_STRUCTURES) {
            return myStructureFragment;
        } else if (type == UserPickerType.ALL_STRUCTURES) {
            return allStructureFragment;
        }
        return null;
    }

    /**
     * Rebuilds the title bar defaults and the toolbar and select-all listeners with the same
     * behaviour as onCreate.
     */
    private void resetTitleBar() {
        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionStyle();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.listener = titleBarListener;
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));

        toolbar.setOnUserListChange(new UserPickerToolbar.ToolbarListener() {
            @Override
            public void onSelectionChanged() {
                if (discussionFragment != null) {
                    discussionFragment.refreshList();
                }
                if (contactsFragment != null) {
                    contactsFragment.refreshList();
                }
                if (allStructureFragment != null) {
                    allStructureFragment.refreshList();
                }

                if (myStructureFragment != null) {
                    myStructureFragment.refreshList();

                }
                if (teamsFragment != null) {
                    teamsFragment.refreshList();
                }
                updateSelectAll();
            }

            @Override
            public void onSelectionCleared() {
                if (discussionFragment != null) {
                    discussionFragment.refreshList();
                }
                if (contactsFragment != null) {
                    contactsFragment.refreshList();
                }
                if (allStructureFragment != null) {
                    allStructureFragment.refreshList();
                }

                if (myStructureFragment != null) {
                    myStructureFragment.refreshList();

                }
                if (teamsFragment != null) {
                    teamsFragment.refreshList();
                }
                updateSelectAll();
            }

            @Override
            public void onConfirm() {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectingAll = true;
                try {
                    if (selectAllCheckBox.isChecked()) {
                        getCurrentFragment().selectAll();
                    } else {
                        getCurrentFragment().deselectAll();
                    }
                } finally {
                    selectingAll = false;
                    toolbar.refresh();
                }
            }
        });
    }

    // True while a select-all / deselect-all runs, so per-item updates skip the toolbar refresh
    boolean selectingAll = false;

    /**
     * Checks the box when the current fragment reports isEnabled and shows it only if that
     * fragment has users; skipped while a bulk select runs, whose finally block refreshes the
     * toolbar afterwards.
     */
    public final void updateSelectAll() {
        if (getCurrentFragment() != null) {
            if (!selectingAll) {
                selectAllCheckBox.setChecked(getCurrentFragment().isEnabled());
                selectAllCheckBox.setVisibility(getCurrentFragment().hasUsers() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * onBack finishes without setting a result, so the caller gets the default cancelled code; the
     * action button, labelled cancel in onCreate, finishes with result code 1.
     */
    private PublicTitleFragment.TitleActionListener titleBarListener = new PublicTitleFragment.TitleActionListener() {

        @Override
        public void onBack() {
            finishWithAnimation();
        }

        @Override
        public void onActionClick() {
            finishWithResult();
        }

        @Override
        public void onTitleClick() {

        }

        @Override
        public void onSlidingMenuClick() {

        }

        @Override
        public void onSearchClick() {

        }

        @Override
        public void onMoreClick() {

        }

        @Override
        public void onClose() {

        }
    };

    /**
     * Back always closes the whole picker with the reverse slide and consumes the key, so the back
     * stack entry added in applyIntentExtras is never popped by it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes a child screen's outcome on: code 1 is returned as 1 and RESULT_OK as RESULT_OK, both
     * with this screen's launching intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            finishWithResult();
        }
        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    private void finishWithResult() {
        setResult(1, getIntent());
        finish();
    }

    private void finishWithAnimation() {
        finish();
        // Called after finish to play the reverse of the slide used when the picker opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * value is the int stored in the TYPE extra and must stay in step with valueOf(int).
     */
    public enum UserPickerType {
        CONTACTS(0),
        TEAMS(1),
        DISCUSSION(2),
        MY_STRUCTURES(3),
        ALL_STRUCTURES(4)
        ;

        private int value = 0;

        UserPickerType(int value) {
            this.value = value;
        }

        // Unknown values fall back to CONTACTS
        public static UserPickerType valueOf(int value) {
            UserPickerType result;
            switch (value) {
                case 0:
                    result = CONTACTS;
                    break;
                case 1:
                    result = TEAMS;
                    break;
                case 2:
                    result = DISCUSSION;
                    break;
                case 3:
                    result = MY_STRUCTURES;
                    break;
                case 4:
                    result = ALL_STRUCTURES;
                    break;
                default:
                    result = CONTACTS;
                    break;
            }
            return result;
        }

        public final int value() {
            return this.value;
        }

    }

}
