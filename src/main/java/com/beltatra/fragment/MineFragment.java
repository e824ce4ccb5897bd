/*
 * Shows the user's own page as a list and routes taps on it to other screens. The list has a
 * profile row, a menu of settings entries taken from the app manager, and blank section rows
 * around them. InfoAdapter reads the entry list again on every notifyDataSetChanged, and
 * broadcasts, service binding and returning screens all lead to such a refresh. Changing the head
 * image runs through several activity results in turn: the source dialog starts a gallery, picker
 * or camera, onActivityResult passes the image to cropImage, and the crop result goes to
 * uploadHeadImage. cropImageUri carries the image location between these steps, and uploads hold
 * the shared progress dialog open through a pending-request count.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AppLauncher;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChangeMyInfoActivity;
import com.beltatra.activity.LocalFilesActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.QRCodeActivity;
import com.beltatra.activity.SettingActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.SettingsItem;
import com.beltatra.net.ApiHelper;
import com.beltatra.service.CoreService;
import com.beltatra.util.BinaryEncoder;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.photo.PickerImageActivity;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.LoadingDialog;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kxh.vstyle.cn.R;

public class MineFragment extends BaseFragment {

    /**
     * Request codes that tell onActivityResult which launched screen is answering. Each value is
     * distinct, so a result never matches two branches.
     */
    private static final int CHANGE_INFO_REQUEST_CODE = 204;
    private static final int REQUEST_CODE_SETTING = 205;
    private static final int IMAGE_REQUEST_PICKER_CODE = 199;
    private static final int IMAGE_REQUEST_CODE = 200;
    private static final int CAMERA_REQUEST_CODE = 201;
    private static final int REQUEST_CODE_CROP = 202;
    private static final int PASSWORD_REQUEST_CODE = 203;
    /**
     * Shared between the camera and crop steps. It first holds the camera output file, then
     * cropImage replaces it with the MediaStore entry the cropper writes to, and the crop result
     * uploads whatever it holds at that point.
     */
    Uri cropImageUri = null;
    Dialog progressDialog;
    InfoAdapter adapter;
    /**
     * Number of uploads still running while the progress dialog is up. showProgress raises it and
     * hideProgress lowers it.
     */
    int pendingRequestCount;
    private ListView listView;
    private ListSimpleItem firstItem;
    private ListSimpleItem secondItem;
    private ListSimpleItem thirdItem;
    private ListSimpleItem fourthItem;
    private ListSimpleItem fifthItem;
    private ListSimpleItem sixthItem;
    private ListSimpleItem seventhItem;
    /**
     * Chooses the action from the row's view type. Section rows have no case, so tapping one does
     * nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            IMClientApplication application = (IMClientApplication) getActivity().getApplication();

            // The row layout is position 0 section, 1 profile, then entries, then a trailing
            // section. So a menu entry sits at position minus two, as the next case assumes.
            int viewType = adapter.getItemViewType(position);
            switch (viewType) {
                case InfoAdapter.VIEW_TYPE_MY_INFO:
                    startActivityForResult(new Intent(getActivity(), ChangeMyInfoActivity.class), CHANGE_INFO_REQUEST_CODE);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case InfoAdapter.VIEW_TYPE_ITEM: {
                    // With three entries, a tap on position 4 reads items.get(2), the third entry.
                    SettingsItem item = adapter.items.get(position - 2);
                    switch (item.page) {
                        case LINK:
                            // The entry's subtitle is the value handed to AppLauncher.openApp for
                            // a link entry.
                            AppLauncher.openApp(getContext(), null, item.subtitle, "", "", true);
                            break;
                        case FILES:
                            Intent intent = new Intent(getActivity(), LocalFilesActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            break;
                        case SETS:

                            Intent intentSetting = new Intent(getActivity(), SettingActivity.class);
                            // Started for a result so that a quit answer from settings can close
                            // the host activity in onActivityResult.
                            startActivityForResult(intentSetting, REQUEST_CODE_SETTING);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            break;
                        case CHANGE_HEADIMAGE:
                            showImageSourceDialog();
                            break;
                        case CHANGE_PASSWORD:
                            ChangeInformationActivity.launch(MineFragment.this,
                                    ChangeInformationActivity.InputType.PASSWORD_INPUT,
                                    getActivity().getString(R.string.change_password), "", "");
                            break;
                        case ABOUT:
                            ObjectInfoActivity.startByUserId(getActivity(), -1, true);
                            break;
                        case UPDATE: {
                            // Only asks for an update check by broadcast. The fragment also
                            // listens for foundNewVersion, and that broadcast refreshes the list.
                            Intent updateIntent = new Intent(BroadcastActions.checkUpdate());
                            getActivity().sendBroadcast(updateIntent);
                            break;
                        }
                    }

                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // The listener must be set here because the adapter may be attached later, once the core
        // service binds.
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(itemClickListener);
        updateAdapter();
        return view;
    }

    /**
     * Attaches the adapter only when both the core service and the activity are present. It is
     * called from onCreateView and from onCoreServiceBound, so whichever of the two happens last
     * attaches the list. The adapter is created once; later calls attach it again and reload its
     * entries.
     */
    private void updateAdapter() {

        if (coreService != null) {

            if (getActivity() != null) {
                if (adapter == null) {
                    adapter = new InfoAdapter();
                    listView.setAdapter(adapter);
                } else {
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

    @Override
    protected final void addReceiverActions(IntentFilter filter) {

        // Company data, profile data, a found new version or a ready menu all change what the rows
        // show. Each of these broadcasts only triggers scheduleRefresh.
        filter.addAction(BroadcastActions.companyReady());
        filter.addAction(BroadcastActions.myInfoReady());
        filter.addAction(BroadcastActions.foundNewVersion());
        filter.addAction(BroadcastActions.meMenusReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        scheduleRefresh();
    }

    @Override
    protected final void onDataReady() {
    }

    /**
     * Refreshes through the adapter's own notifyDataSetChanged, which reloads the entry list
     * first. The activity check matters because loadItems reads the application from the activity.
     */
    @Override
    protected final void onRefreshData() {

        if (getActivity() != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the shared progress dialog and counts one pending request. Each call must be balanced
     * by exactly one hideProgress call, which dismisses the dialog when the count returns to zero.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(getActivity(),
                    getString(R.string.please_waiting_process));
        }
        // If the dialog was closed some other way, any leftover count is dropped so that the next
        // request shows it again.
        if (progressDialog.isShowing() == false) {
            pendingRequestCount = 0;
        }
        if (pendingRequestCount == 0) {
            progressDialog.show();
        }
        pendingRequestCount++;
    }

    /**
     * Counterpart of showProgress. With two uploads started the count is 2, and the dialog
     * closes only after the second one finishes.
     */
    private void hideProgress() {
        pendingRequestCount--;
        if (pendingRequestCount == 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens settings the same way as the SETS menu entry, so a quit answer is caught by the same
     * branch of onActivityResult.
     */
    private void openSettings() {

        Intent intentSetting = new Intent(getActivity(), SettingActivity.class);
        startActivityForResult(intentSetting, REQUEST_CODE_SETTING);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * 选择来源
     */
    private void showImageSourceDialog() {
        // The order of this array fixes the meaning of which in the click handler: 0 for the
        // library, 1 for the camera.
        String[] items = {getActivity().getString(R.string.change_image_from_lib),
                getActivity().getString(R.string.change_image_from_camera)};
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(
                getActivity().getResources().getString(R.string.change_head_image))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            // Tries the system gallery first. If no activity handles ACTION_PICK,
                            // the in-app picker is used for one image, and its result comes back
                            // under a different code.
                            Intent i = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            try {
                                startActivityForResult(i, IMAGE_REQUEST_CODE);
                            } catch (ActivityNotFoundException e) {
                                Intent photoPickerIntent = new Intent(getActivity(), PickerImageActivity.class);
                                photoPickerIntent.putExtra("maxCount", 1);
                                startActivityForResult(photoPickerIntent,
                                        IMAGE_REQUEST_PICKER_CODE);
                            }
                        } else if (which == 1) {
                            // use standard intent to capture an image
                            // 用时间命名图片文件名
                            SimpleDateFormat imageFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                            String imageName = imageFormat.format(new Date());

                            File fileImage = AppStorage.getInstance().getCameraImageFile(imageName, ".jpg");
                            // Stored before the capture starts because the camera writes to
                            // EXTRA_OUTPUT and its result may carry no data. onActivityResult then
                            // finds the file through this field.
                            cropImageUri = Uri.fromFile(fileImage);
                            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
                            captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            startActivityForResult(captureIntent, CAMERA_REQUEST_CODE);
                        }
                    }
                }).create();
        // Places the source choice at the bottom edge of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * 启动裁剪
     */
    private void cropImage(Uri uri) {
        // create the crop target entry
        SimpleDateFormat photoFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.US);
        // The timestamp plus "_crop" becomes the title of a new MediaStore image. Two crops
        // started within the same second get the same title.
        String photoName = photoFormat.format(new Date()) + "_crop";

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.TITLE, photoName);
        // The inserted content URI replaces the camera file URI in cropImageUri and becomes the
        // crop output. The crop result branch relies on it being set here.
        cropImageUri = getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        // Square output of at most 512 by 512 pixels. The result comes back to this fragment,
        // which is why onActivityResult also accepts Crop.REQUEST_CROP.
        Crop.of(uri, cropImageUri).asSquare().withMaxSize(512, 512).start(getActivity(), this);
    }

    private void uploadHeadImage(Uri uri) {
        // 获取图片路径
        if (uri != null) {
            // Resolves the crop output URI to a file path, because decoding and the rotation
            // lookup below both work on paths.
            String filePath = FileUtils.getFilePathFromUri(getActivity().getApplicationContext(), uri);

            Bitmap photo = null;
            try {
                // If plain decoding throws, the file is loaded again through
                // BitmapUtils.loadBitmapSafely instead.
                photo = BitmapFactory.decodeFile(filePath);
            } catch (Exception e) {
                photo = BitmapUtils.loadBitmapSafely(filePath, getActivity().getApplicationContext());
            }

            // Turns the bitmap by the degrees BitmapUtils reports for the file. For example 90
            // builds a 90 degree rotation matrix and a new bitmap with width and height swapped.
            // At 0 no copy is made.
            int degree = BitmapUtils.getRotationDegrees(filePath);
            if (degree != 0 && photo != null) {

                Matrix m = new Matrix();
                int width = photo.getWidth();
                int height = photo.getHeight();
                m.setRotate(degree); // 旋转angle度
                photo = Bitmap.createBitmap(photo, 0, 0, width, height, m, true);// 从新生成图片
            }

            // A null bitmap ends the upload without a message and without touching the progress
            // count.
            if (photo != null) {
                // Opens one count on the progress dialog. Every path through the task below closes
                // it with exactly one hideProgress.
                showProgress();

                final Bitmap uploadPhoto = photo;
                // Save the image to a file named by its hash, then upload it
                new AsyncTask<Void, Void, Integer>() {

                    // Results passed from the background step to onPostExecute. doInBackground
                    // always returns null, so a null remoteName or localPath is the only sign of
                    // failure.
                    String remoteName;
                    String localPath;

                    @Override
                    protected Integer doInBackground(Void... unused) {
                        // Writes the bitmap as JPEG at quality 95 to a fresh file, then names it
                        // by content. If the file cannot be opened, it returns before remoteName
                        // is set, and onPostExecute takes the failure branch.
                        File file = AppStorage.getInstance().newImageFile();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }
                        uploadPhoto.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String fileName = file.getPath();
                        // The remote name is the MD5 of the saved file. The local file name is a
                        // second MD5, taken over the BinaryEncoder form of the first digest's
                        // bytes, plus ".jpg".
                        remoteName = HashUtils.md5OfFile(fileName);
                        String fullRemote = new String(BinaryEncoder.encode(HashUtils
                                .parseHex(remoteName)));
                        String md5 = HashUtils.md5String(fullRemote);
                        File desFile = AppStorage.getInstance().getImageFile(md5 + ".jpg");
                        file.renameTo(desFile);
                        localPath = desFile.getAbsolutePath();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer intval) {
                        // Runs on the main thread, so the toasts and the adapter refresh below may
                        // touch views.
                        if (remoteName != null && localPath != null) {
                            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
                            application.getAppManager().uploadHeadImage(remoteName, localPath,
                                    new ApiHelper.ResultCallback() {

                                        @Override
                                        public final boolean onResult(boolean succeed, int errCode,
                                                                JSONObject params) {
                                            if (succeed == true) {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getActivity()
                                                                .getString(R.string.upload_headimage_file_success),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(
                                                        getActivity(),
                                                        getActivity()
                                                                .getString(R.string.upload_headimage_file_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            // Closes the count opened before the task, on success
                                            // and on failure alike, then redraws the profile row.
                                            hideProgress();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            return true;
                                        }
                                    });
                        } else {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(R.string.get_headimage_file_fail),
                                    Toast.LENGTH_SHORT).show();
                            // Failure path of the background step. It still closes the count so
                            // the dialog does not stay up.
                            hideProgress();
                        }
                    }
                }.execute();

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger2.ignoreTrace();
        // 退出登录
        if (requestCode == REQUEST_CODE_SETTING && resultCode == SettingActivity.resultCodeQuit) {
            getActivity().finish();
            return;
        }
        // A cancelled gallery, camera or crop step stops here, so no crop or upload follows.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The profile may have changed, so the rows are reloaded and redrawn.
        if (requestCode == CHANGE_INFO_REQUEST_CODE) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (requestCode == PASSWORD_REQUEST_CODE) {

            // TODO 提示修改密码

        } else if (requestCode == IMAGE_REQUEST_PICKER_CODE) {
            // 图片选择结果处理
            @SuppressWarnings("unchecked")
            List<String> pathList = (List<String>) data
                    .getSerializableExtra("photoPickerList");
            boolean useSource = data.getBooleanExtra(
                    "photoPickerUseSource", false);

            // The picker was asked for one image. If it returns more, each path starts a crop, and
            // each crop replaces cropImageUri.
            for (int i = 0; i < pathList.size(); ++i) {
                String path = pathList.get(i);
                File file = new File(path);
                // 裁剪
                cropImage(Uri.fromFile(file));
            }

        }

        if (requestCode == IMAGE_REQUEST_CODE || requestCode == CAMERA_REQUEST_CODE) {
            Uri uri = null;
            // A gallery result carries a content URI. If no file path can be found for it, the
            // user is told and no crop starts.
            if (data != null && data.getData() != null) {
                // 用户选择图片后会返回数据
                uri = data.getData();
                // 检查能否读取
                String imagePathInLib = FileUtils.getFilePathFromUri(getActivity(), uri);
                if (imagePathInLib == null) {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.cannot_open_file), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            } else {
                // 拍摄图片
                uri = cropImageUri;
                cropImageUri = null;
            }
            // 裁剪
            cropImage(uri);
        } else if (requestCode == REQUEST_CODE_CROP || requestCode == Crop.REQUEST_CROP) {
            // cropImageUri now names the MediaStore entry that the cropper wrote.
            if (cropImageUri != null) {
                // 上传图片
                uploadHeadImage(cropImageUri);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    final public void onCoreServiceBound(CoreService.CoreBinder binder) {
        super.onCoreServiceBound(binder);

        // The service can bind before onCreateView has set listView, and updateAdapter needs
        // listView to attach the adapter.
        if (getActivity() != null && listView != null) {
            updateAdapter();
        }
    }

    @Override
    final public void onCoreServiceUnbound() {
        super.onCoreServiceUnbound();
    }

    /**
     * Adapter for the page. Rows are a leading blank section, the profile row, one row per
     * settings entry, and a trailing blank section.
     */
    final class InfoAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_SECTION = 0;
        private static final int VIEW_TYPE_MY_INFO = 1;
        private static final int VIEW_TYPE_ITEM = 2;

        /**
         * Reference to the app manager's settingsItems list, taken again on every refresh.
         */
        private List<SettingsItem> items;

        public InfoAdapter() {
            loadItems();
        }

        @Override
        public final void notifyDataSetChanged() {
            loadItems();
            super.notifyDataSetChanged();
        }

        private void loadItems() {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();
            this.items = application.getAppManager().settingsItems;
        }

        @Override
        public final int getViewTypeCount() {
            // Three types so that recycled views are only reused for rows of the same kind, which
            // lets getView cast convertView.
            return 3;
        }

        @Override
        public final int getItemViewType(int position) {
            // My info
            if (position == 0 || position == getCount() - 1) {
                return VIEW_TYPE_SECTION;
            } else if (position == 1) {
                return VIEW_TYPE_MY_INFO;
            } else if (position >= 2) {
                SettingsItem item = items.get(position - 2);
                // Entries with visible false are drawn as tappable menu rows. Any other entry
                // falls through and is drawn as a section header showing its label.
                if (item.visible == false) {
                    return VIEW_TYPE_ITEM;
                }
            }
            return VIEW_TYPE_SECTION;
        }

        @Override
        public final int getCount() {
            // 2 Sections plus MyInfo
            return items.size() + 2 + 1;
        }

        @Override
        public final Object getItem(int position) {
            // The click listener works from positions and view types, so no item object or id is
            // needed.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            IMClientApplication application = (IMClientApplication) getActivity().getApplication();

            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_SECTION: {
                    if (convertView == null) {
                        convertView = new ListFieldSectionView(getContext());
                    }
                    // The leading section, the profile position and the trailing section get a
                    // blank title. Entries drawn as sections show their label.
                    if (position < 2 || position == getCount() - 1) {
                        ((ListFieldSectionView) convertView).setTitle("");
                    } else {
                        SettingsItem item = items.get(position - 2);
                        ((ListFieldSectionView) convertView).setTitle(item.label);
                    }
                    break;
                }
                case VIEW_TYPE_ITEM: {
                    SettingsItem item = items.get(position - 2);
                    if (convertView == null) {
                        convertView = new ListSimpleItem(getContext());
                    }
                    ListSimpleItem listSimpleItem = ((ListSimpleItem) convertView);
                    listSimpleItem.setIconVisible(true);
                    // The entry's icon name is used, with ic_menu_default given as the drawable
                    // for the case where that name gives no image.
                    listSimpleItem.setIcon(item.iconName, R.drawable.ic_menu_default);
                    listSimpleItem.setText(item.label);

                    switch (item.page) {
                        // Only the update entry gets a badge, shown when the update manager
                        // reports a newer version. Other entries clear it, since a recycled row
                        // may still hold a badge.
                        case UPDATE:
                            // TODO 最新版本的刷新
                            boolean isNewVresion = application.getUpdateManager().hasNewVersion();
                            String badge = "";
                            if (isNewVresion) {
                                badge = getActivity().getString(R.string.new_update_version);
                            }
                            listSimpleItem.setBadge(badge);
                            break;
                        default:
                            listSimpleItem.setBadge("");
                            break;
                    }
                    break;
                }
                case VIEW_TYPE_MY_INFO: {
                    // Set-up that only a new profile view needs: the forward icon and the QR code
                    // tap. Recycled profile views already have them.
                    if (convertView == null) {
                        convertView = new ListItemView(getContext());

                        ListItemView listItemView = (ListItemView) convertView;

                        listItemView.setShowUserAccount(false);

                        if (coreService != null) {

                            String loginName = CoreService.getLoginName(coreService.service);
                            listItemView.setCustomSecondLineText(loginName);
                        }
                        listItemView.setForwardIcon(true);

                        View.OnClickListener onQrCodeListener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                IMClientApplication application = (IMClientApplication) getActivity().getApplication();

                                // Reads the current user when tapped, not when the view was made,
                                // so the QR screen shows whoever is current at that moment.
                                QRCodeActivity.startForUser(getActivity(), application.getAppManager().getCurrentUser());
                            }
                        };
                        listItemView.qrCodeImage.setVisibility(View.VISIBLE);
                        listItemView.qrCodeImage.setOnClickListener(onQrCodeListener);
                    }
                    // Binding done for every row, new or recycled: the login name when the service
                    // is bound, and the current user's details.
                    ListItemView listItemView = (ListItemView) convertView;
                    listItemView.setShowUserAccount(false);
                    if (coreService != null) {

                        String loginName = CoreService.getLoginName(coreService.service);
                        listItemView.setCustomSecondLineText(loginName);
                    }
                    listItemView.setUser(application.getAppManager().getCurrentUser());

                    break;
                }
            }
            return convertView;
        }
    }
}
