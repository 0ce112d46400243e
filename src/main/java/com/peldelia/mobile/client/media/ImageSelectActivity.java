/*
 * Lets the user pick up to a limit of images from the device's external media store in a grid and
 * returns their file paths to the caller. onCreate reads the limit and preview flag from the
 * launching intent, initData fills the static path list from a MediaStore query, and ImageAdapter
 * draws each path with the image loader and keeps the static checked set in step with each cell's
 * check box. The path list, checked set and limit are static, so the preview screen started with
 * request code 124 can read and change the same selection. finishSelect hands the set back with
 * result code 1024 and empties both collections.
 */
package com.peldelia.mobile.client.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.peldelia.emp.client.uitl.ResourceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 自定义gridView布局多选图片， 具备单项，多项，预览模式。 可设置最大可选数。
 * 
 */

public class ImageSelectActivity extends Activity implements View.OnClickListener {

	public static final String ACTION_NAME = "multiImageSelect";
	public static final String KEY_MAX_NUMBER = "maxNumber";
	public static final String KEY_PREVIEW = "canPreview";
	public static final String KEY_RESULT = "selectedImages";
	public static final int RESULT_CODE = 1024;

	/**
	 * Static, so its contents outlive this activity; initData clears it before refilling so a
	 * second launch does not list each image twice.
	 */
	private static List<String> allImagePaths = new ArrayList<String>(); // 所有的图片集合
	/**
	 * Holds file paths exactly as stored in allImagePaths; being a set, a path checked twice
	 * counts once toward maxNumber.
	 */
	private static Set<String> checkedList = new HashSet<String>();

	private ImageLoader imageLoader = null;// 图片缓存加载器
	private DisplayImageOptions options = null;

	private Button confirmButton = null; // 确认按钮

	private GridView mGridview = null;

	private DisplayMetrics outMetrics = null;// 存储屏幕具体参数

	private boolean canPreview = false; // 是否可预览所有图片
	/**
	 * Static and read by getFormatTip and the adapter's limit check; each launch with an intent
	 * overwrites it, defaulting to 9.
	 */
	private static int maxNumber = 9; // 最大允许的最大可选择图片数量
	private boolean isOriginalMode = false; // 是否原图模式，默认为否

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化图片缓存读取器
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// 清除图片缓存，释放内存空间
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras fall back to a limit of 9 and no preview, the same values the fields
			// start with.
			setMaxNumber(intent.getIntExtra(KEY_MAX_NUMBER, 9));
			setCanPreview(intent.getBooleanExtra(KEY_PREVIEW, false));
		}
		outMetrics = new DisplayMetrics();
		// The screen width read here sizes every grid cell in getView.
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		setContentView(ResourceUtil.getLayoutId(getApplicationContext(), "multi_image_grid"));

		// 初始化数据和相关组件
		initData();
		initGallery();

		confirmButton = (Button) findViewById(ResourceUtil.getId(getApplicationContext(), "selectConfirmBtn"));
		confirmButton.setText(getFormatTip());
		confirmButton.setOnClickListener(this);
		findViewById(ResourceUtil.getId(getApplicationContext(), "pictureModeRadio")).setOnClickListener(this);
		findViewById(ResourceUtil.getId(getApplicationContext(), "returnBackBtn")).setOnClickListener(this);
	}

	/**
	 * 初始化相册图片和相关数据
	 */
	private void initData() {
		allImagePaths.clear();
		checkedList.clear();

		Cursor imagecursor = null;
		/** 获取所有的图片 */
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		// Newest photos by capture time come first, so position 0 is the most recently taken
		// image.
		String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

		ContentResolver resolver = getApplicationContext().getContentResolver();
		
		try {
			
			imagecursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,null, null, orderBy);
			// A null cursor leaves allImagePaths empty, so the grid shows no cells and confirm can
			// only show the toast.
			if (imagecursor == null) {
				return;
			}
			int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
			for (int i = 0; i < imagecursor.getCount(); i++) {
				imagecursor.moveToPosition(i);
				allImagePaths.add(imagecursor.getString(dataColumnIndex));
			}
		} finally {
			if (imagecursor != null) {
				// 释放游标
				imagecursor.close();
			}
		}
	}

	/**
	 * 初始化相册
	 */
	private void initGallery() {
		String defaultImageName = "mis_default_error";
		// Loading, empty and failed images all show the same drawable; memory caching is off and
		// EXACTLY scales decoded bitmaps to the target view size.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ResourceUtil.getDrawableId(getApplicationContext(),defaultImageName))
				.showImageOnLoading(ResourceUtil.getDrawableId(getApplicationContext(),defaultImageName))
				.showImageOnFail(ResourceUtil.getDrawableId(getApplicationContext(), defaultImageName))
				.cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		mGridview = (GridView) findViewById(ResourceUtil.getId(getApplicationContext(), "imageSelectGridView"));
		// The adapter is built after initData, so its item count captures the list just loaded.
		mGridview.setAdapter(new ImageAdapter(this));
	}

    /**
     * 重新显示时恢复图片加载
     */
	@Override 
	protected void onResume() {
		super.onResume();
		imageLoader.resume();
	}

	/**
	 * 初始化点击事件
	 */
	@Override
	public void onClick(View v) {
		int controlID = v.getId();
		if ( controlID == ResourceUtil.getId(getApplicationContext(), "returnBackBtn")) {
			checkedList.clear();// 返回时清除选中集合
			finish();
		} else if (controlID == ResourceUtil.getId(getApplicationContext(), "selectConfirmBtn") ) {
			finishSelect();
		} else if (controlID == ResourceUtil.getId(getApplicationContext(), "pictureModeRadio")) { // 是否要选择原图
			RadioButton modeRadio = (RadioButton) v;
			// A RadioButton checks itself when clicked and cannot uncheck itself, so the state is
			// set from isOriginalMode instead, turning each click into a toggle: false gives
			// checked, true gives unchecked.
			modeRadio.setChecked(!isOriginalMode);
			isOriginalMode = modeRadio.isChecked();
		}
	}
	
	/**
	 * 启动图片预览模式时，从预览界面重新返回。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 124 is the request code the adapter uses to start PreviewGalleryActivity; result code 1
		// means the user confirmed there, so the shared checkedList is returned at once.
		if (124 == requestCode && 1 == resultCode){  // 从预览界面点击了确认
			finishSelect();
		} else if (124 == requestCode && resultCode == RESULT_CANCELED){ // 从预览界面直接返回
			// The preview screen may have changed the shared checkedList, so the count and every
			// visible check box are redrawn from it.
			confirmButton.setText(getFormatTip());
			mGridview.invalidateViews();
		}
	}

	/**
	 * 返回选中的图片信息
	 */
	private void finishSelect() {
		if (checkedList.isEmpty()) {
			Toast.makeText(getApplicationContext(),"请至少选择一张图片",Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			// HashSet order is not defined, so the returned array does not follow grid order.
			intent.putExtra(KEY_RESULT, checkedList.toArray(new String[0]));

			// The result code is 1024, not RESULT_OK, so callers must compare against RESULT_CODE.
			setResult(RESULT_CODE, intent);
			checkedList.clear();
			allImagePaths.clear();
			finish();
		}
	}

	/**
	 * 判断是否需要预览图片
	 * 
	 * @return
	 */
	public boolean isCanPreview() {
		return canPreview;
	}

	 /**
     * 设置是否需要预览图片
     *
     * @param canPreview
     */
	protected void setCanPreview(boolean canPreview) {
		this.canPreview = canPreview;
	}

	/**
	 * 取出最大可选择数量
	 * 
	 * @return
	 */
	public static int getMaxNumber() {
		return maxNumber;
	}

	/**
	 * 设置最大可选择数量
	 * @param max
	 */
	protected static void setMaxNumber(int max) {
		maxNumber = max;
	}
	
	/**
	 * 获取所有图片列表
	 * 
	 * @return
	 */
	public static List<String> getAllImagePaths() {
		return allImagePaths;
	}

	/**
	 * 获取选中的图片列表
	 * 
	 * @return
	 */
	public static Set<String> getCheckedList() {
		return checkedList;
	}

	/**
	 * 赋值选中的图片列表
	 * @param checkedList
	 */
	protected static void setCheckedList(Set<String> checkedList) {
		// Replaces the shared set; the adapter and getFormatTip read through getCheckedList, so
		// they see the new set straight away.
		ImageSelectActivity.checkedList = checkedList;
	}
	
	
	/**
	 * 格式化文字提示计数
	 * 
	 * @return
	 */
	protected static String getFormatTip() {
		// With 2 paths checked and a limit of 9 this yields "确定(2/9)".
		return MessageFormat.format("确定({0}/{1})"  , checkedList.size() , getMaxNumber());
	}

	/**
	 * 
	 * 自定义网格适配器
	 * 
	 */
	 class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		private LayoutInflater mInflater = null;
		private ImageLoadingListener loaderListener = null;

		/**
		 * Fixed at construction, so getCount keeps this size even after finishSelect clears
		 * allImagePaths.
		 */
		private int itemCount = 0;

		public ImageAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.loaderListener = new SimpleImageLoadingListener();
			itemCount = getAllImagePaths().size();
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return getAllImagePaths().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			final View itemUI;
			if (contentView == null) {
				itemUI = mInflater.inflate(ResourceUtil.getLayoutId(getApplicationContext(), "multi_image_item"), parent,false);
			} else {
				itemUI = contentView;
			}
			// 获取图片对象
			ImageView imageView = (ImageView) itemUI.findViewById(ResourceUtil.getId(getApplicationContext(), "imageSelectThumb"));
			// 设置标记坐标
			imageView.setTag(position);
			// 设置图片高度
			imageView.getLayoutParams().height = (outMetrics.widthPixels / 3) - 10;
			// 读取缓存加载文件
			String imagePath = getAllImagePaths().get(position);
			imageLoader.displayImage("file://" + imagePath, imageView, options, loaderListener);

			if (canPreview) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { // 点击时直接进入预览界面
						Intent intent = new Intent(getApplicationContext(), PreviewGalleryActivity.class);
						intent.putExtra("currentPosition", Integer.valueOf(v.getTag().toString()));
						startActivityForResult(intent, 124);
					}
				});
			}

			CheckBox mCheckBox = (CheckBox) itemUI.findViewById(ResourceUtil.getId(getApplicationContext(), "isSelectedRadio"));
			// The tag is set before setChecked because a recycled box still has this adapter as
			// its listener; any callback setChecked fires then reads this cell's path, and since
			// the new state matches the set it adds or removes nothing.
			mCheckBox.setTag(imagePath);
			mCheckBox.setChecked(getCheckedList().contains(imagePath));
			mCheckBox.setOnCheckedChangeListener(this);
			return itemUI;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) { // 如果是不选中 -> 删除集合中的指定项
				getCheckedList().remove(buttonView.getTag().toString());
			} else { // 如果是选中 -> 集合包含缓存对象则不进行操作
				// A box checked for a path already in the set, as happens when getView restores
				// state, changes nothing and skips the button update.
				if (getCheckedList().contains(buttonView.getTag())) {
					return;
				}
				// size > max - 1 means the set is already full: with a limit of 9 and 9 paths
				// checked, a tenth check is undone, and setChecked(false) re-enters this method
				// with isChecked false, whose remove finds nothing and just refreshes the count.
				if (getCheckedList().size() > getMaxNumber() - 1) {
					buttonView.setChecked(false);
					Toast.makeText(getApplicationContext(), "超过了最大可选张数", Toast.LENGTH_SHORT).show();
					return;
				} else {
					getCheckedList().add(buttonView.getTag().toString());
				}
			}
			confirmButton.setText(getFormatTip());
		}
	}
}
