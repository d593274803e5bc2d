/*
 * Browses directories from a configured root and lets the user choose files, then either returns
 * their paths to the calling activity or deletes them. Configuration arrives as a serialized
 * FilePickerParam in the arguments, read by decodeArguments; initData then builds the extension
 * filter and the adapter and lists the root through queryFiles. A tap either enters a folder or
 * passes a file to the adapter, and the selection lives in the static MarkedItemList, which is why
 * finish and onDestroy clear it. Each listing below the root puts a "..." entry pointing to the
 * parent first, and onBackPressed climbs the tree by following that first entry.
 */
package net.cynefen.ares.framework.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.filepicker.NotifyItemChecked;
import net.cynefen.filepicker.adapters.FileListAdapter;
import net.cynefen.filepicker.model.FileListItem;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.filepicker.model.MarkedItemList;
import net.cynefen.filepicker.utils.ExtensionFilter;
import net.cynefen.filepicker.utils.FileUtil;
import net.cynefen.filepicker.utils.Utility;
import net.cynefen.uitools.ToastUtil;

/**
 * Shows a list of files from an external storage location e.g. SD card.
 * Files can be chosen or deleted depending on the properties set.
 *
 */
public class FilePickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra key under which sendFiles returns the selected paths as a String array.
	 */
	public static final String REQUEST_CODE_FILE_PICKER = "file_chooses";
	/**
	 * Argument key that holds the serialized FilePickerParam.
	 */
	public final static String ARG_FILE_PICKER_PARAM = "filePickerParam";

	// List view that holds files and folders
	private ListView listView;
	// Properties to store the configuration
	private FilePickerParam properties;
	// Adapter for the list view
	private FileListAdapter mFileListAdapter;
	// Holds a list of files and directories
	private ArrayList<FileListItem> internalList;
	// Extension filter e.g. .pdf, .doc, etc.
	private ExtensionFilter filter;
	/**
	 * Shows the current folder name; onBackPressed compares this text with the root's name to
	 * decide whether to leave.
	 */
	private TextView dname;
	/**
	 * The folder currently listed, which deleteFiles reloads after deleting.
	 */
	private File mCurrDir;

	/**
	 * Host callback for the title and the right button. Every use checks it for null, so the
	 * fragment runs without one.
	 */
	private FragmentListener mFragmentListener;

	public FilePickerFragment() {

	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_file_picker;
	}

	@Override
	public void decodeArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			properties = (FilePickerParam) bundle.getSerializable(ARG_FILE_PICKER_PARAM);
		}
		
	}

	@Override
	public void initView(View view) {
		listView = (ListView) view.findViewById(R.id.listview_file);
		dname = (TextView) view.findViewById(R.id.dname);
	}

	@Override
	public void initData() {
		// Without parameters, nothing is built or listed.
		if (properties == null) {
			return;
		}
		//Set filter for Extension types
		filter = new ExtensionFilter(properties);
		internalList = new ArrayList<FileListItem>();
		mFileListAdapter = new FileListAdapter(internalList, getActivity(), properties);
		listView.setAdapter(mFileListAdapter);

		queryFiles();

	}


	/**
	 * A method to load files and folders from the disk
	 * <p>
	 * It checks whether a folder contains sub-folders and files. Files are
	 * filtered if they need to. e.g. if extensions are provided
	 */
	public void queryFiles() {
		if (mFragmentListener != null){
			// The right button starts in its no-selection state until something is chosen.
			mFragmentListener.setRightBtnTitle(false, true, getActivity().getString(R.string.label_no_choose));
		}

		// Nothing is listed, and no click listener is attached, unless storage permission is
		// granted.
		if (Utility.checkStorageAccessPermissions(getActivity())) {

			File dir;

			// Falls back to /sdcard, with a toast, when the configured root is missing or is not a
			// directory.
			if (properties.root.exists() && properties.root.isDirectory()) {
				dir = new File(properties.root.getAbsolutePath());
			} else {
				dir = new File("/sdcard");
				ToastUtil.showToast(getActivity(), R.string.directory_not_found);
			}
			if (mFragmentListener != null){
				// action mode 1: file management, shows a fixed title
				mFragmentListener.setTitle((properties.action_Mode == 1) ? getString(R.string.label_manager_file) : dir.getName() , dir.getAbsolutePath(), null);
			}
			
			dname.setText(dir.getName());
			internalList.clear();
			mCurrDir = dir;
			// The returned list replaces internalList, and all later reads use it.
			internalList = Utility.prepareFileListEntries(internalList, dir, filter);
			mFileListAdapter.notifyDataSetChanged();

			listView.setOnItemClickListener(this);
		}
	}


	@Override
	public void setListener() {
		mFileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {

			@Override
			public void notifyCheckBoxIsClicked() {
				setChoosedCount();
				// Only in selection_mode 0 is the whole list redrawn after a checkbox click.
				if (properties.selection_mode == 0)
					mFileListAdapter.notifyDataSetChanged();
			}
		});
	}


	private void setChoosedCount() {
		// Reads the shared selection count. For example, three chosen files in action mode 1 give
		// a button label made of the delete text followed by " (3)", while a count of zero
		// restores the no-selection label.
		int count = MarkedItemList.getFileCount();
		String actionBtnTitle = (properties.action_Mode == 1) ? getActivity().getString(R.string.label_delete_button) : getActivity().getString(R.string.label_choose_button);
		if (mFragmentListener != null){
			if (count == 0) {
				mFragmentListener.setRightBtnTitle(false, true, getActivity().getString(R.string.label_no_choose));
			} else {
				mFragmentListener.setRightBtnTitle(true, true, actionBtnTitle + " ("+ count +")");
			}
		}
	}

    /**
     * Sends the selected files to the calling application
     */
    public void sendFiles() {
		
    	// Paths come from the shared selection, not from the current folder's listing.
    	String[] selectedFilePaths = MarkedItemList.getSelectedPaths();
    	
		Intent intent = new Intent();
		intent.putExtra(REQUEST_CODE_FILE_PICKER, selectedFilePaths);
		getActivity().setResult(getActivity().RESULT_OK, intent);
		// Clears the selection and closes the host activity after the result is set.
		finish();
    }

	/**
	 * Deletes the selected files and folders from the disk and reloads the
	 * current directory.
	 */
	private void deleteFiles() {

		String[] files = MarkedItemList.getSelectedPaths();
		for (String path : files) {
			FileUtil.deleteFileOrFolder(path);
		}
		// Emptied after deleting, so the deleted paths are no longer counted.
		if (MarkedItemList.getFileCount() > 0) {
			MarkedItemList.clearSelectionList();
		}
		
		internalList.clear();
		
		// The root is recognised by folder name alone; any other folder that has a parent gets a
		// "..." entry pointing back up.
		if (!mCurrDir.getName().equals(properties.root.getName()) && mCurrDir.getParentFile() != null) {
			FileListItem item = new FileListItem();
			item.setFilename("...");
			item.setDirectory(true);
			item.setLocation(mCurrDir.getParentFile().getAbsolutePath());
			item.setTime(mCurrDir.lastModified());
			internalList.add(item);
		}
		
		internalList = Utility.prepareFileListEntries(internalList, mCurrDir, filter);
		
		mFileListAdapter.notifyDataSetChanged();
		
	    // Refreshes the button label, which now shows the no-selection state.
	    setChoosedCount();
	
	}
	
	/**
	 * delete file Dialog
	 */
	public void showDeleteDialog() {
		String title = getString(R.string.dialog_tips);// 标题
		String msg = getString(R.string.delete_file);// 内容
		String positiveText = getString(R.string.sure);// 确定
		String negativeText = getString(R.string.dialog_cancel);// 取消
		// Only the positive button deletes; the negative one just dismisses the dialog.
		DialogHelper.getInstance().showDialog(getActivity(), title, msg, positiveText, negativeText, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				deleteFiles();
			}
		}, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
				return;
			}
		});
	}
	
	/**
	 * Handles the navigation within the directories and updates the list view
	 * with new files and folders. Also handles the selection of files
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// Taps beyond the current list are ignored.
		if (internalList.size() > position) {
			FileListItem item = internalList.get(position);
			if (item.isDirectory()) {
				// Unreadable folders are not entered; a toast is shown instead.
				if (new File(item.getLocation()).canRead()) {
					File dir = new File(item.getLocation());
					dname.setText(dir.getName());
					if (mFragmentListener != null){
						mFragmentListener.setTitle(properties.action_Mode == 1 ?  getString(R.string.label_manager_file) : dir.getName() , dir.getAbsolutePath(), null);
					}
					
					internalList.clear();
					// Uses the same parent-entry rule as deleteFiles, so tapping "..." moves up
					// through this same branch.
					if (!dir.getName().equals(properties.root.getName()) && dir.getParentFile() != null) {
						FileListItem fitem = new FileListItem();
						fitem.setFilename("...");
						fitem.setDirectory(true);
						fitem.setLocation(dir.getParentFile().getAbsolutePath());
						fitem.setTime(dir.lastModified());
						internalList.add(fitem);
					}

					mCurrDir = dir;
					// Adds the entries to the internalList.
					internalList = Utility.prepareFileListEntries(internalList, dir, filter);
					mFileListAdapter.notifyDataSetChanged();
				} else {

					ToastUtil.showToast(getActivity(), R.string.directory_no_accessed);
				}
			} else {

				// Empty files cannot be chosen.
				if(item.getSize() == 0){
					ToastUtil.showToast(getActivity(), R.string.message_compose_attachment_size_zero);
					return;
				}
				// 1 GB attachment limit
				if (item.getSize() > 1073741824L) {
					ToastUtil.showToast(getActivity(), R.string.message_compose_attachment_size);
					return;
				}
				// Hands the file to the adapter, which updates the shared selection.
				mFileListAdapter.chooseFile(item);
			}
			// Also runs after folder changes, so the button label always matches the shared count.
			setChoosedCount();
		}

	}

    /**
     * Returns the current configuration
     * @return {@link FilePickerParam}
     */
    public FilePickerParam getProperties() {
		return properties;
	}

    /**
     * Sets the configuration and rebuilds the extension filter from it
     * @param properties an instance of {@link FilePickerParam}
     */
    public void setProperties(FilePickerParam properties) {
		// Rebuilds the filter so that it matches the new properties.
		this.properties = properties;
		filter = new ExtensionFilter(properties);
	}

	@Override
	public boolean onBackPressed() {
		// The displayed folder name decides whether the user is at the root.
		String d = dname.getText().toString();
		if (internalList.size() > 0) {
			// Below the root, entry 0 is the "..." item, so its location is the parent folder. For
			// example, listing /sdcard/Download/x under root /sdcard moves up to /sdcard/Download.
			FileListItem item = internalList.get(0);
			File dir = new File(item.getLocation());

			// At the root, back clears the selection and closes the activity.
			if (d.equals(properties.root.getName())) {
				finish();
				return super.onBackPressed();
			}
			if (mFragmentListener != null){
				mFragmentListener.setTitle(properties.action_Mode == 1 ? getString(R.string.label_manager_file) : dir.getName() , dir.getAbsolutePath(), null);
			}
			
			dname.setText(dir.getName());

			internalList.clear();
			if (!dir.getName().equals(properties.root.getName()) && dir.getParentFile() != null) {
				FileListItem fitem = new FileListItem();
				fitem.setFilename("...");
				fitem.setDirectory(true);
				fitem.setLocation(dir.getParentFile().getAbsolutePath());
				fitem.setTime(dir.lastModified());
				internalList.add(fitem);
			}

			mCurrDir = dir;
			internalList = Utility.prepareFileListEntries(internalList, dir, filter);
			mFileListAdapter.notifyDataSetChanged();

			setChoosedCount();

			// Returning true reports the back press as consumed by moving up one folder.
			return true;
		}

		// An empty list also closes the picker.
		finish();
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// The selection is static, so it is cleared here to keep it from carrying over into the
		// next picker.
		if (MarkedItemList.getFileCount() > 0) {
			MarkedItemList.clearSelectionList();
		}
		if (null != internalList && internalList.size() > 0) {
			internalList.clear();
		}
		super.onDestroy();
	}

	public void finish() {
		// Clears the shared selection and the listing before closing the host activity.
		MarkedItemList.clearSelectionList();
		internalList.clear();
		getActivity().finish();
	}

	public FragmentListener getFragmentListener() {
		return mFragmentListener;
	}

	public void setFragmentListener(FragmentListener mFragmentListener) {
		this.mFragmentListener = mFragmentListener;
	}
	
}
