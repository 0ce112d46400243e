/*
 * A pager shows every path in ImageSelectActivity's image list, one ImageView per page, loaded by
 * Universal Image Loader with one placeholder for the empty, loading and failed states. The check
 * box reads and edits ImageSelectActivity's checked list in place. After each change the confirm
 * button's text is refreshed from that class, so the selection reaches the picker through that
 * list, not through the result intent. All views are found by resource name through ResourceUtil,
 * so the layout must define previewPager, previewCheck, previewConfirmBtn and previewBackBtn.
 */
package com.peldelia.mobile.client.media;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peldelia.emp.client.uitl.ResourceUtil;

/**
 * 图片预览：从 currentPosition 开始左右翻看所有图片，可勾选当前图片（不超过最大可选数）。
 * 确认时返回 1（由选择界面完成选择），返回时返回 0（选择界面刷新计数）。
 */
public class PreviewGalleryActivity extends Activity implements View.OnClickListener {

	private ViewPager mPager = null;
	private CheckBox mCheckBox = null;
	private Button confirmButton = null;
	private DisplayImageOptions options = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(getApplicationContext(), "multi_image_preview"));

		// A single drawable serves as the empty-URI, loading and failure image.
		int defaultImage = ResourceUtil.getDrawableId(getApplicationContext(), "mis_default_error");
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultImage)
				.showImageOnLoading(defaultImage).showImageOnFail(defaultImage).build();

		confirmButton = (Button) findViewById(ResourceUtil.getId(getApplicationContext(), "previewConfirmBtn"));
		confirmButton.setText(ImageSelectActivity.getFormatTip());
		confirmButton.setOnClickListener(this);
		findViewById(ResourceUtil.getId(getApplicationContext(), "previewBackBtn")).setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(ResourceUtil.getId(getApplicationContext(), "previewCheck"));
		mCheckBox.setOnClickListener(this);

		mPager = (ViewPager) findViewById(ResourceUtil.getId(getApplicationContext(), "previewPager"));
		mPager.setAdapter(new GalleryAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each page change re-reads the shared list, so the box always reflects the page
				// now shown.
				mCheckBox.setChecked(ImageSelectActivity.getCheckedList().contains(currentPath()));
			}
		});
		// currentPosition defaults to 0 and indexes the shared path list.
		mPager.setCurrentItem(getIntent().getIntExtra("currentPosition", 0), false);
		// Set directly for the first page shown, because onPageSelected fires only when the item
		// changes, for example not when the start position is already 0.
		mCheckBox.setChecked(ImageSelectActivity.getCheckedList().contains(currentPath()));
	}

	private String currentPath() {
		// Indexes the shared list by the pager's current item on every call, so the list must not
		// shrink while this screen is open.
		return ImageSelectActivity.getAllImagePaths().get(mPager.getCurrentItem());
	}

	@Override
	public void onBackPressed() {
		// RESULT_CANCELED is 0, which is what the picker receives on back.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		int controlID = v.getId();
		if (controlID == ResourceUtil.getId(getApplicationContext(), "previewBackBtn")) {
			onBackPressed();
		} else if (controlID == ResourceUtil.getId(getApplicationContext(), "previewConfirmBtn")) {
			// 1 is neither RESULT_OK nor RESULT_CANCELED, so the caller has to test for 1 itself.
			setResult(1);
			finish();
		} else if (controlID == ResourceUtil.getId(getApplicationContext(), "previewCheck")) {
			// onClick runs after the box has toggled itself, so isChecked() already gives the new
			// state.
			if (!mCheckBox.isChecked()) {
				ImageSelectActivity.getCheckedList().remove(currentPath());
			} else if (ImageSelectActivity.getCheckedList().size() > ImageSelectActivity.getMaxNumber() - 1) {
				mCheckBox.setChecked(false);
				Toast.makeText(getApplicationContext(), "超过了最大可选张数", Toast.LENGTH_SHORT).show();
			} else {
				ImageSelectActivity.getCheckedList().add(currentPath());
			}
			// Refreshed after every check-box click, including a refused one.
			confirmButton.setText(ImageSelectActivity.getFormatTip());
		}
	}

	/**
	 * 每页一张图片
	 */
	class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count is read live from the shared list.
			return ImageSelectActivity.getAllImagePaths().size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView, so an identity check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PreviewGalleryActivity.this);
			ImageLoader.getInstance().displayImage("file://" + ImageSelectActivity.getAllImagePaths().get(position),
					imageView, options);
			// A new view is made for each page the pager asks for and removed again in
			// destroyItem, so only the pager's current window of pages stays in the container.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
