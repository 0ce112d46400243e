/*
 * Shows a Camera2 preview in a 3:4 TextureView under a half-transparent background image, lets the
 * user zoom it, and saves a still JPEG when takePicture is called. When the texture surface
 * becomes available, openCamera reads the camera characteristics, builds the ImageReader and
 * preview size, checks permissions and opens the device; stateCallback.onOpened then runs
 * takePreview, which creates the session and starts the repeating preview request. The seek bar,
 * the two step buttons and the saved crop region all become a crop rectangle on the shared preview
 * builder through setCameraFocus. A capture is delivered to imageAvailableListener, which writes
 * the file, swaps the preview for the photo, rescales the file to the background image's pixel
 * size and reports the path through EventManager. Activity lifecycle broadcasts close and reopen
 * the camera.
 */
package com.peldelia.emp.client.core.cameraview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.uitl.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * 本地相机Wiget
 */
@SuppressLint("NewApi")
public class NativeCameraView extends BaseWidgetModel implements
		Serializable, View.OnTouchListener, SeekBar.OnSeekBarChangeListener  {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps a display rotation constant to the JPEG orientation in degrees. It is filled by the
	 * static block and read in takePicture.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

	private SeekBar seekbar; // 镜头聚焦调节进度条
	private ImageView iv_bg;
	private ImageView iv_photoView; // 照片显示
	private Button btn_left; // 左移按钮
	private Button btn_right; // 右移按钮

	/**
	 * Copied from the background view's layout params at the end of creatUi. They are the target
	 * size for setBitmapSize, and bgWidth minus 240 becomes the seek bar width.
	 */
	private int bgWidth; // 背景相机框宽度
	private int bgHeight; // 背景相机框高度

	private int maskWidth; // 蒙板框宽度
	private int maskHeight; // 蒙版框高度

	/** 预览需要用到的surfaceView */
	private TextureView tv = null;
	/** 预览的长、宽（默认全屏，有可以设置预览的宽高比例及大小和保存的图片相似） */
	private int height = 0;
	/**
	 * Overwritten with the texture size in onSurfaceTextureAvailable, so they are zero until the
	 * surface exists. They are the minimum size passed to chooseOptimalSize.
	 */
	private int width = 0;
	/**
	 * The same id is used by setCameraCharacteristics, openCamera and getRange.
	 */
	private String mCameraId = "0"; // 摄像头ID（"0"为后置，
									// "1"为前置）

	private final int RESULT_CODE_CAMERA = 1;
	/**
	 * Only RESULT_CODE_CAMERA has a case in onRequestPermissionsResult.
	 */
	private final int RESULT_CODE_STORAGE = 2;

	// 监听activity事件声明对象
	private ActivityBroadcast receiver = null;

	// SD卡目录名
	String saveSDPath = "";

	boolean flag = false;

	/**
	 * Gate for takePicture. It turns true only in the Glide callback, which is also where the
	 * mImgBgWidth/Height values needed by sizeCompress are set.
	 */
	private boolean bLoadedBg = false;
	/**
	 * Debounce for takePicture. It is false for 1000 ms after each capture is sent.
	 */
	private boolean bTakePhoto = true;


	/**
	 * CAMERA_BG_ALPHA is the alpha applied to the background image in setCameraBackImage.
	 */
	private class Config {
		public static final float CAMERA_BG_ALPHA = 0.5f;

		public static final boolean OPEN_DEBUG = true;
	}

	public NativeCameraView() {
		super();
	}

	public NativeCameraView(BaseActivity ac) {
		super(ac);
	}

	/**
	 * 创建视图
	 */
	@SuppressLint({ "NewApi", "ResourceType" })
	@Override
	public void creatUi() {
		super.creatUi();

		flag = true;

		// 注册广播监听
		IntentFilter intentFilter = new IntentFilter();
		// ActivityBroadcast handles this action and reads its "eventType" extra.
		intentFilter.addAction("activityEvent");
		receiver = new ActivityBroadcast();
		context.registerReceiver(receiver, intentFilter);

		// 核心布局
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		// The layout and every child view are looked up by resource name through ResourceUtil, not
		// by generated ids.
		View rootView= getContext().getLayoutInflater().inflate(ResourceUtil.getLayoutId(getContext(),"zzzzz_mycameraview"), null);
		seekbar = rootView.findViewById(ResourceUtil.getId(getContext(),"seekBar"));
		iv_bg = rootView.findViewById(ResourceUtil.getId(getContext(),"iv_bg"));
		iv_photoView = rootView.findViewById(ResourceUtil.getId(getContext(),"iv_photoView"));
		tv = rootView.findViewById(ResourceUtil.getId(getContext(),"tv"));
		btn_left = rootView.findViewById(ResourceUtil.getId(getContext(),"btn_left"));
		btn_right = rootView.findViewById(ResourceUtil.getId(getContext(),"btn_right"));

		// The background, preview and photo views all get the same size, screen width by
		// width*4/3, so they overlap exactly. For example, a 1080 px wide screen gives 1080x1440
		// for each.
		ViewGroup.LayoutParams paramsBg = iv_bg.getLayoutParams();
		paramsBg.width = widthPixels;
		paramsBg.height = widthPixels * 4 / 3;
		iv_bg.setLayoutParams(paramsBg);
		ViewGroup.LayoutParams paramsTv = tv.getLayoutParams();
		paramsTv.width = widthPixels;
		paramsTv.height = widthPixels * 4 / 3;
		tv.setLayoutParams(paramsTv);
		ViewGroup.LayoutParams paramsPhotoView = iv_photoView.getLayoutParams();
		paramsPhotoView.width = widthPixels;
		paramsPhotoView.height = widthPixels * 4 / 3;
		iv_photoView.setLayoutParams(paramsPhotoView);

		// 注册监听
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The left button zooms out one step and the right button zooms in one step.
				onClick_Focus(-1);
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick_Focus(1);
			}
		});

		// Opening the camera is driven by the surface listener. Any touch on the preview goes to
		// onTouch and starts doFocus.
		tv.setSurfaceTextureListener(surfaceTextureListener);
		tv.setOnTouchListener(this);

		setNativeWidget(rootView);

		bgWidth = paramsBg.width;
		bgHeight = paramsBg.height;

		// The mask is 80% of the screen width at 3:4. For example, 1080 px gives 864 by 1152;
		// integer math applies the *8/10 first.
		maskWidth = widthPixels * 8 / 10;
		maskHeight = widthPixels * 8 / 10 * 4 / 3;
		// Defaults to "true" so initSeekBar and takePreview find a value before render applies the
		// property.
		isFocusMode = "true";

		// The handler is bound to the thread calling creatUi. The focus reset runnable is posted
		// to it.
		reSetHandler = new Handler();
	}

	@Override
	public void render() {
		super.render();
		// The properties are applied on every render. "bacUrl" is given to Glide as the load
		// source.
		setCameraBackImage(getProperty("bacUrl"));
		setCameraFocusMode(getFinalProperty("isFocusMode"));
	}

	String isFocusMode;

	/**
	 * Only the exact string "true" shows the zoom controls. Any other value hides them and makes
	 * takePreview apply the crop region saved in preferences.
	 */
	public void setCameraFocusMode(String isFocus) {
		isFocusMode = isFocus;
		if (isFocusMode.equals("true")) {
			btn_left.setVisibility(View.VISIBLE);
			btn_right.setVisibility(View.VISIBLE);
			seekbar.setVisibility(View.VISIBLE);
		} else {

			seekbar.setVisibility(View.GONE);
			btn_left.setVisibility(View.GONE);
			btn_right.setVisibility(View.GONE);

		}
	}

	public void setCameraBackImage(String b64) {

		// With null no load starts, bLoadedBg stays false and takePicture keeps refusing.
		if (b64 != null) {
			// Loads asynchronously. bLoadedBg and the source dimensions used by sizeCompress are
			// set only once the bitmap arrives.
			Glide.with(getContext()).load(b64).asBitmap().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

					// The original pixel size is kept before scaling because sizeCompress rescales
					// every saved photo to it.
					mImgBgWidth = bitmap.getWidth();
					mImgBgHeight = bitmap.getHeight();

					// 设置背景图片
					Bitmap mBitmap = setBitmapSize(bitmap, bgWidth, bgHeight);
					iv_bg.setImageBitmap(mBitmap);
					iv_bg.setAlpha(Config.CAMERA_BG_ALPHA);

					bLoadedBg = true;
				}
			});
		}

	}

	public Bitmap getbitmap(String imageUri) {
		// Opens the connection and decodes on the calling thread. It returns null on an
		// IOException or OutOfMemoryError.
		Log.v("getbitmap====", "getbitmap:" + imageUri);
		// 显示网络上的图片
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(imageUri);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

			Log.v("getbitmap====", "image download finished." + imageUri);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("getbitmap====", "getbitmap bmp fail---");
			bitmap = null;
		}
		return bitmap;
	}

	// 设置图片大小
	private Bitmap setBitmapSize(Bitmap bitmap, int newWidth, int newHeight) {
		// 得到图片的宽、高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Scales to exactly newWidth x newHeight, then by a further 0.85. For example, 720x960
		// into 1080x1440 gives 1.5 on both axes and a 918x1224 result.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.postScale(0.85f,0.85f);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}


	/**
	 * 创建蒙板框 第一个参数 整个图片的宽 第二个参数 整个图片的高 第三个参数 窗口框的宽 第四个参数 窗口框的高 第五个参数
	 * 拍摄的图片 第六个参数 圆角度
	 *
	 * @return
	 */
	private Bitmap createFramedPhoto(int widthPixels, int heightPixels, int width, int height, Bitmap photo,
									 float outerRadiusRat) {

		// Draws a rounded window of width x height centred on a transparent canvas of the full
		// size. With SRC_OUT the photo is kept only outside that window, which is left
		// transparent.
		Bitmap output = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// 框的位置参数

		float left = (widthPixels - width) / 2;
		// The integer subtraction and halving happen before the float conversion. For example,
		// 1080x1440 with an 864x1152 window gives left 108 and top 144.
		float top = (heightPixels - height) / 2;

		RectF rect = new RectF(left, top, left + width, top + height);

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rect, outerRadiusRat, outerRadiusRat, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		// 绘制图片
		canvas.drawBitmap(photo, 0, 0, paint);

		// The passed photo is recycled here, so callers must not use it after this call.
		if (!photo.isRecycled()) {
			// 回收
			photo.recycle();
		}
		return output;
	}

	/**
	 * 打开相机
	 */
	private void openCamera() {

		CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

		// Characteristics are read before the permission check, so imageReader and previewSize
		// exist before onOpened runs takePreview.
		setCameraCharacteristics(cameraManager);

		// 检查权限
		try {
			// Permissions are requested one group at a time, camera first and then storage. The
			// device is opened only when both are granted, and its callbacks run on the current
			// thread's looper because the handler is null.
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				String[] mPerStrings = new String[] { Manifest.permission.CAMERA };
				ActivityCompat.requestPermissions(getContext(), mPerStrings, RESULT_CODE_CAMERA);

			} else if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				String[] strings = {
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(getContext(), strings, RESULT_CODE_STORAGE);

			} else {
				cameraManager.openCamera(mCameraId, stateCallback, null);
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

	}

	private CameraCharacteristics characteristics;
	private ImageReader imageReader;

	private void setCameraCharacteristics(CameraManager cameraManager) {
		try {
			// A NullPointerException anywhere in this block is caught and ignored, and the steps
			// after it are skipped.
			characteristics = cameraManager.getCameraCharacteristics(mCameraId);
			StreamConfigurationMap map = characteristics
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// 获取相机支持的最大尺寸
			Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
					new CompareSizesByArea());
			imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG,
					2);
			imageReader.setOnImageAvailableListener(imageAvailableListener, null);
			// This needs width and height from onSurfaceTextureAvailable. The aspect ratio of the
			// largest JPEG size filters the preview sizes.
			previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, largest);
			// Sets the range of the seek bar built in initSeekBar.
			maximumZoomLevel = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

			initSeekBar();
			seekbar.setOnSeekBarChangeListener(this);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Areas are multiplied as longs so large sizes cannot overflow int. signum reduces the
	 * difference to -1, 0 or 1.
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

	/**
	 * Keeps sizes whose height equals width*h/w in integer math and that are at least width x
	 * height, then returns the smallest by area. With a 4000x3000 reference and a 1080x1440 view,
	 * 1920x1440 passes (1920*3000/4000 = 1440). If nothing passes, the first choice is returned.
	 */
	private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
		// 搜集 大于指定宽高的size
		List<Size> bigEnough = new ArrayList<>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= width
					&& option.getHeight() >= height) {
				bigEnough.add(option);
			}
		}

		// 如果找到一个以上的尺寸，返回最小的
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			return choices[0];
		}
	}

	/**
	 * The seek bar max is maximumZoomLevel times focusRatio. For example, a max digital zoom of
	 * 4.0 gives 40000.
	 */
	private void initSeekBar() {
		if (isFocusMode.equals("true"))
			seekbar.setVisibility(View.VISIBLE);
		else
			seekbar.setVisibility(View.GONE);

		ViewGroup.LayoutParams paramsSeekBar = seekbar.getLayoutParams();
		paramsSeekBar.width = bgWidth - 240;
		seekbar.setLayoutParams(paramsSeekBar);
		seekbar.setMax((int) (maximumZoomLevel * focusRatio));
	}

	private void onClick_Focus(int iDirection) {
		int iCurProgress = seekbar.getProgress();
		// Each button press moves the bar 300 units, which is 0.03 of zoom. setProgress clamps the
		// value to 0..max, and the zoom level is computed from the clamped value.
		iCurProgress = (int) (iCurProgress + iDirection * 300f);
		seekbar.setProgress(iCurProgress);
		// setProgress also fires onProgressChanged when the value changes, so the same zoom is
		// applied there as well.
		zoomLevel = (seekbar.getProgress() / focusRatio) + 1;

		setCameraFocus(zoomLevel);

	}

	/**
	 * Progress units per 1.0 of zoom.
	 */
	private float focusRatio = 10000f; // 镜头调动的精度

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress p maps to zoom p/10000 + 1. For example, 15000 gives 2.5 and 0 gives 1.0, which
		// is the full sensor view. This runs for user and programmatic changes alike.
		zoomLevel = (progress / focusRatio) + 1;
		System.out.println(zoomLevel);
		setCameraFocus(zoomLevel);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.e("------------", "开始滑动！");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.e("------------", "停止滑动！");
	}

	/** 开启预览的请求 */
	private CaptureRequest.Builder mCaptureRequestBuilder;
	/**
	 * The last repeating preview request. The builder that produced it is shared by
	 * setCameraFocus, doFocus and the focus reset, and each of them changes keys on it and
	 * resubmits.
	 */
	private CaptureRequest mCaptureRequest;
	/** 用于保存相机的预览宽高大小，这里保存的是完整屏，width代表宽、height代表高 */
	private Size previewSize;

	/**
	 * TextureView实例创建完成后，会回调SurfaceTextureListener
	 */
	private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

		// Size changes are ignored; the preview size comes from the first availability only.
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

			// These must be stored before openCamera, because chooseOptimalSize reads them.
			NativeCameraView.this.width = width;
			NativeCameraView.this.height = height;

			openCamera();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Releases the texture and closes the camera. Returning true tells the TextureView
			// that nothing renders into the texture after this.
			surface.release();
			stopCamera();
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

	};

	/**
	 * 打开Session，开始预览
	 */
	private void takePreview() {

		// Needs previewSize and imageReader from setCameraCharacteristics and cameraDevice from
		// onOpened. The buffer is set to previewSize so the camera output matches it.
		SurfaceTexture mSurfaceTexture = tv.getSurfaceTexture();
		// 设置TextureView的缓冲区大小
		mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
		// 获取Surface显示预览数据
		Surface mSurface = new Surface(mSurfaceTexture);
		// The session outputs include the ImageReader surface because every target of a later
		// still request must already be a session output.
		try {
			// 创建预览请求
			mCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			// 自动对焦
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			// Uses the frame-rate range chosen by getRange.
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getRange());
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

			if (!isFocusMode.equals("true")) {
				// getCurrentFocus also assigns the zoom field, so a later still capture uses the
				// same crop. If no crop is saved, a toast is shown and the preview stays
				// uncropped.
				Rect rect = getCurrentFocus();
				if (rect == null)
					Toast.makeText(getContext().getApplicationContext(), "暂未在天窗模式中设定相机焦距",
							Toast.LENGTH_LONG).show();
				else
					mCaptureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);

			}

			// 设置预览的显示界面
			mCaptureRequestBuilder.addTarget(mSurface);

			/*
			 * 创建相机捕获会话
			 */
			// 第一个参数是捕获数据的输出Surface列表
			// 第二个参数是CameraCaptureSession的状态回调接口，当它创建好后会回调onConfigured方法，第三个参数用来确定Callback在哪个线程执行，为null的话就在当前线程执行
			cameraDevice.createCaptureSession(Arrays.asList(mSurface, imageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {

						@Override
						public void onConfigured(CameraCaptureSession session) {
							try {

								// 重复显示拍照预览界面
								mCaptureRequest = mCaptureRequestBuilder.build();
								// The session is stored only here. setCameraFocus, doFocus and
								// takePicture use it, so they work only after this callback has
								// run.
								mPreviewSession = session;
								mPreviewSession.setRepeatingRequest(mCaptureRequest, null, null);
							} catch (CameraAccessException e) {
								e.printStackTrace();
							}
						}

						// On failure the preview never starts and mPreviewSession stays as it was.
						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
						}
					}, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Skips ranges whose upper bound is below 10 and picks the lowest remaining upper bound,
	 * keeping the first on ties. For example, [8,8], [15,15], [7,30] and [30,30] give [15,15]; if
	 * every upper bound is below 10 it returns null.
	 */
	private Range<Integer> getRange() {
        CameraManager mCameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = null;
        try {
            chars = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> result = null;
        for (Range<Integer> range : ranges) {
            int upper = range.getUpper();
                System.out.println("11111:"+upper);
				if (upper < 10)
					continue;
                if (result == null || upper < result.getUpper().intValue()) {
                    result = range;
                }
        }

        return result;
    }

	/**
	 * 为了使照片竖直显示
	 */
	static {
		// For example, a display at ROTATION_0 gives a JPEG orientation of 90 degrees.
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

	/**
	 * The pending focus reset. doFocus cancels it first, so at most one reset is queued.
	 */
	Handler reSetHandler = null;
	Runnable reSetRunnable = null;

	// 不支持连续上锁
	private void doFocus() {
		// A new tap cancels the previous reset, so the 2 s timer restarts from the latest tap.
		if (reSetRunnable != null) {
			reSetHandler.removeCallbacks(reSetRunnable);
			reSetRunnable = null;
		}

		// 触发自动对焦
		mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
		// An AF start and an AE precapture start are sent in one request. AF stays in AUTO mode
		// until the reset.
		mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

		// 前期预览
		mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
				CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

		// 提交预览请求. The triggers go in one capture; the preview then repeats without them, in
		// AUTO mode, which holds the focus until the reset.
		try {
			mPreviewSession.capture(mCaptureRequestBuilder.build(),
					new CameraCaptureSession.CaptureCallback() {

						@Override
						public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
													   TotalCaptureResult result) {
						}

						@Override
						public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
															   long frameNumber) {
							/* 2秒取消锁定焦距 */
							reSetRunnable = new Runnable() {
								@Override
								public void run() {

									try {
										// stopCamera clears the builder, so a reset that fires
										// after the camera has closed does nothing.
										if (mCaptureRequestBuilder != null) {
											// 重置自动对焦
											mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
													CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
											mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
													CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
											mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
													CaptureRequest.CONTROL_AE_MODE_ON);

											mPreviewSession.capture(mCaptureRequestBuilder.build(), null, null);
											mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
													CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
											mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null,
													null);
										}

									} catch (CameraAccessException e1) {
										e1.printStackTrace();
									}

								}
							};
							reSetHandler.postDelayed(reSetRunnable, 2000);
						}
					}, null);
			// The triggers are set back to idle before repeating so they fire only in the single
			// capture above.
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
			mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The param is stored for onImageAvailable, which uses it as the save path when it is not
	 * empty. The capture is sent only if the background has loaded, no capture was sent in the
	 * last second, and the camera is open.
	 */
	public void takePicture(String param) {

		saveSDPath = param;

		try {
			if (!bLoadedBg) {
				// 弹出Toast---图片背景尚未加载完成
				Toast.makeText(getContext(), "邮戳图片暂未下载完成，无法拍照。", Toast.LENGTH_SHORT).show();
			} else if (!bTakePhoto) {
				// 弹出日志---快速点击了拍照按钮
				System.out.println("快速点击了拍照按钮.");
			}

			else if (cameraDevice != null) {
				captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

				captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				// zoom is the last crop from setCameraFocus or getCurrentFocus, so the still
				// matches the preview framing.
				captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);

				// 输出目标
				captureRequestBuilder.addTarget(imageReader.getSurface());

				int rotation = getContext().getWindowManager().getDefaultDisplay().getRotation();
				// 设置方向
				captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

				// 加锁
				mPreviewSession.stopRepeating();
				// stopRepeating halts the preview before the still capture. setCameraFocus, called
				// from takePhotoAgain(false), starts it repeating again.
				CaptureRequest captureRequest = captureRequestBuilder.build();

				mPreviewSession.capture(captureRequest, captureCallback, null);

				bTakePhoto = false;
				Handler handlerPhoto = new Handler();
				handlerPhoto.postDelayed(new Runnable() {
					public void run() {
						bTakePhoto = true;
					}
				}, 1000);
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 实现照片回调功能。
	 */
	private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		// Both callbacks do nothing; the result arrives only through imageAvailableListener.
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
									   TotalCaptureResult result) {
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			super.onCaptureFailed(session, request, failure);
		}
	};

	private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// Runs on the looper that was current when setCameraCharacteristics registered the
			// listener, because the handler is null.
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(getContext().getApplicationContext(), "你的sd卡不可用。", Toast.LENGTH_SHORT).show();
			} else {
				// By default every capture overwrites the same file, DCIM/Camera/stamp.jpg under
				// external storage.
				String filePath = "/DCIM/Camera/";// 保存路径
				String pictureName = "stamp.jpg";// 图片命名

				// 获取捕获的照片数据
				Image image = reader.acquireNextImage();

				// A JPEG image has one plane, and it holds the compressed bytes.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] data = new byte[buffer.remaining()];
				// 由缓冲区存入字节数组
				buffer.get(data);

				// 默认存储路径
				String dir = Environment.getExternalStorageDirectory().getPath() + filePath;// 保存路径

				File file = new File(dir, pictureName);

				// 自定义SD卡目录
				if (!saveSDPath.isEmpty()) {
					String absolutePath = saveSDPath.substring(4);
					File storageRoot = Environment.getExternalStorageDirectory();
					dir = storageRoot.getPath() + absolutePath;
					file = new File(dir);
					// A path that resolves outside the storage root, for example through "..",
					// stops here without a file or a callback.
					if (!isInsideDir(storageRoot, file)) {
						image.close();
						return;
					}
				}
				if (file.exists()) {
					file.delete();
				}

				try {
					// 创建文件，并写入图片数据
					FileOutputStream output = new FileOutputStream(file);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height only to check orientation and for display;
					// the portrait branch still writes the full original bytes.
					options.inSampleSize = 2;
					Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);

					int realWidth = b.getWidth();
					int realHeight = b.getHeight();

					// A portrait decode is written unchanged. A landscape one is rotated, scaled
					// and re-encoded at quality 75: 4000x3000 decodes to 2000x1500, rotates with
					// 0.85 to 1275x1700, then becomes 918x1224 for a 1080x1440 background.
					if (realWidth < realHeight) {
						iv_photoView.setImageBitmap(b);
						// 写入数据
						output.write(data);
						output.close();
					} else {
						Bitmap rotateBitmap = rotateBitmap(b, 90);

						// 设置照片尺寸
						Bitmap mBitmap = setBitmapSize(rotateBitmap, bgWidth, bgHeight);

						mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);

						output.flush();
						output.close();

						iv_photoView.setImageBitmap(mBitmap);

					}

					// 同步处理 避免读取压缩过的图片
					takePhotoAgain(false);

					// 图片过大,要压缩
					sizeCompress(file.getPath());

					if (!saveSDPath.isEmpty()) {
						EventManager.callBack(getContext(), "takeNativeCameraViewPictureSuccess", saveSDPath, "");
					} else {

						EventManager.callBack(getContext(), "takeNativeCameraViewPictureSuccess",
								"sd://DCIM/Camera/stamp.jpg", "");
					}

					// In focus mode the current crop is saved so a later session with focus mode
					// off starts at the same framing.
					if (isFocusMode.equals("true"))
						setCurrentFocus();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing the image returns its buffer to the reader, which can hold only 2
					// images.
					image.close();
				}

			}
		}
	};

	/**
	 * onDestroy unregisters the receiver and closes the camera, and onPause closes the camera.
	 * onResume reopens it only when the context's selfIsActivity is set.
	 */
	private class ActivityBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String typeString = intent.getStringExtra("eventType");
			if (typeString.equals("onDestroy")) {
				// 取消广播注册
				context.unregisterReceiver(receiver);

				if (cameraDevice != null) {
					stopCamera();
				}
			} else if (typeString.equals("onPause")) {
				// 暂停的时候释放相机资源
				if (cameraDevice != null) {
					stopCamera();
				}
			} else if (typeString.equals("onResume")) {
				if (getContext().selfIsActivity) {
					// 重新打开摄像头
					startCamera();
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator makes
	 * "/sdcard" match "/sdcard/a" but not "/sdcard2/a". Any IOException gives false.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 翻转图片
	public static Bitmap rotateBitmap(Bitmap origin, int degrees) {
		Matrix matrix = new Matrix();
		// Rotates about the centre, then scales by 0.85; createBitmap sizes the result to the
		// rotated bounds. The origin bitmap is recycled.
		matrix.setRotate(degrees, origin.getWidth() / 2, origin.getHeight() / 2);
		matrix.postScale(0.85f,0.85f);
		Bitmap bmp = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
		if (origin != null)
			origin.recycle();
		return bmp;
	}

	// 处理压缩邮票的比例
	private float mImgBgWidth = 0.0f;
	/**
	 * Both stay 0 until the Glide callback in setCameraBackImage sets them.
	 */
	private float mImgBgHeight = 0.0f;

	/**
	 * Reloads the saved file through PhotoUtil.compressImage, scales it to the background image's
	 * pixel size times 0.85, and overwrites the file at quality 75. For example, a 600x800
	 * background gives a 510x680 photo.
	 */
	private void sizeCompress(String outputFile) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2; // width、height压缩为原来的1/2

		Bitmap bitmap = null;
		File extFile = new File(outputFile);
		if (extFile.exists()) {
			bitmap = PhotoUtil.compressImage(context, outputFile);
		}

		// 得到图片的宽、高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// 计算缩放比例
		float scaleWidth = mImgBgWidth / width;
		float scaleHeight = mImgBgHeight / height;

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片
		matrix.postScale(0.85f,0.85f);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		FileOutputStream output = new FileOutputStream(outputFile);
		newbmp.compress(Bitmap.CompressFormat.JPEG, 75, output);
		output.flush();
		output.close();

	}

	public void restoreCamera(String param) {
		// The param is ignored. Clearing zoom means setCurrentFocus saves nothing until the zoom
		// is set again.
		takePhotoAgain(true);
	}

	private void takePhotoAgain(boolean bAgain) {
		if (bAgain) {
			zoom = null;
			tv.setVisibility(View.VISIBLE);
			iv_photoView.setVisibility(View.GONE);
			if (isFocusMode.equals("true")) {
				btn_left.setVisibility(View.VISIBLE);
				btn_right.setVisibility(View.VISIBLE);
				seekbar.setVisibility(View.VISIBLE);
			}
		} else {
			tv.setVisibility(View.GONE);
			iv_photoView.setVisibility(View.VISIBLE);
			btn_left.setVisibility(View.GONE);
			btn_right.setVisibility(View.GONE);
			seekbar.setVisibility(View.GONE);

			// Resubmits the repeating preview at the current zoom, so the preview is running again
			// when restoreCamera shows it.
			setCameraFocus(zoomLevel);
		}
	}

	/**
	 * 响应权限申请结果的回调
	 *
	 * @param permsRequestCode
	 * @param permissions
	 * @param grantResults
	 */
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
										   int[] grantResults) {
		switch (permsRequestCode) {
			case RESULT_CODE_CAMERA:
				// grantResults[0] is the CAMERA result, the only permission asked with this code.
				// openCamera runs again and then asks for storage if that is still missing.
				boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (cameraAccepted) {
					// 授权成功后打开摄像头
					openCamera();
				} else {
					Toast.makeText(getContext(), "请开启应用拍照权限", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void startCamera(){
		// With a ready texture it opens the camera directly if none is open. Otherwise it relies
		// on onSurfaceTextureAvailable to open it later.
		if (tv.isAvailable()) {
			if (cameraDevice == null) {

				openCamera();
			}
		} else {
			tv.setSurfaceTextureListener(surfaceTextureListener);
		}
	}

	private void stopCamera(){
		// Does nothing when no device is open. The reader is closed and later recreated by
		// setCameraCharacteristics, and the bitmaps are recycled 1.5 s later.
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;

			//1.5秒后回收资源
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					cleanImageView(iv_photoView);
					cleanImageView(iv_bg);
					System.gc();
				}
			}, 1500);


			imageReader.close();
			imageReader = null;
			mCaptureRequestBuilder = null;
			captureRequestBuilder = null;
			mCaptureRequest = null;
			characteristics = null;
			mPreviewSession = null;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Every single-pointer event, including down, move and up, restarts doFocus. Two pointers
		// do nothing, and the event is always consumed.
		if (motionEvent.getPointerCount() == 1) {
			doFocus();
			return true;
		} else if (motionEvent.getPointerCount() == 2) {
		}

		return true;
	}

	/**
	 * zoomLevel 1 means no crop. zoom is the crop rectangle last sent, and it is shared by
	 * takePicture and setCurrentFocus.
	 */
	protected float maximumZoomLevel;
	protected float zoomLevel = 1f;
	protected Rect zoom;
	private CaptureRequest.Builder captureRequestBuilder;
	protected float fingerSpacing = 0;
	private float oldDist = 0;

	private void setCameraFocus(float ratio){
		 // Crops the sensor array to 1/ratio of each side, centred. For example, a 4000x3000 array
		 // at ratio 2 gives Rect(1000, 750, 3000, 2250), and ratio 1 gives the full array.
		 float ratio1 = 1/ratio;
		 Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		 int cropW = rect.width() - Math.round(rect.width()*ratio1);
		 int cropH = rect.height() - Math.round(rect.height()*ratio1);
		 zoom = new Rect(cropW/2, cropH/2, rect.width() - cropW/2, rect.height() - cropH/2);
		 mCaptureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
		try {
			 mPreviewSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**处理预览的Session，监听预览Session的状态。在CameraDevice.StateCallback监听到开启摄像头时创建*/
	private CameraCaptureSession mPreviewSession;

	/**手机状态监听器*/
	private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback(){
	    @Override
		public void onOpened(CameraDevice camera) {
			// The device must be stored before takePreview, which creates the request and session
			// from it.
			cameraDevice = camera;
			takePreview();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// Clears the field so startCamera and stopCamera see the camera as closed.
			if (null != camera) {
				camera.close();
				cameraDevice = null;
			}
		}

		@Override
		public void onError(CameraDevice camera, int state) {
			if (null != camera) {
				camera.close();
			}
		}
	};

	/**
	 * 返回两点之间的距离
	 *
	 * @param event
	 * @return
	 */
	private float getFingerSpacing(MotionEvent event) {
		// Distance between the first two pointers, so the event needs at least two. For example,
		// offsets of 3 and 4 give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	int widthPixels;

	// 由打开相机获取
	private CameraDevice cameraDevice;

	private void setCurrentFocus(){
		String focusStr = "";
		// Serialises the crop as "left_top_right_bottom", for example "1000_750_3000_2250".
		// Nothing is saved when there is no crop.
		if (zoom != null)
			focusStr = zoom.left + "_" + zoom.top + "_" + zoom.right + "_" + zoom.bottom;
		else
			return;
		// The same preference file and key are read back by getCurrentFocus.
		SharedPreferences settings = getContext().getSharedPreferences("NativeCameraView_FOUCS_SETTING", Context.MODE_PRIVATE);

		// 保存焦距数值
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentFoucsVALUE", focusStr);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	@Nullable
	private Rect getCurrentFocus(){
		// The parsed rectangle is also stored in zoom, so takePicture crops the still like the
		// preview.
		SharedPreferences settings = getContext().getSharedPreferences("NativeCameraView_FOUCS_SETTING", Context.MODE_PRIVATE);
		String focusStr = settings.getString("currentFoucsVALUE", "");
		if (focusStr == "")
			return null;
		else {
			// Expects exactly the four integers written by setCurrentFocus.
			String[] values = focusStr.split("_");

			zoom = new Rect(Integer.parseInt(values[0]),
					Integer.parseInt(values[1]),
					Integer.parseInt(values[2]),
					Integer.parseInt(values[3]));
			return zoom;
		}
	}

	private void cleanImageView(ImageView imgV) {
		// Recycles the shown bitmap and detaches it so the view no longer draws a recycled bitmap.
		if (imgV != null)
			if (imgV.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable b = (BitmapDrawable) imgV.getDrawable();
				b.getBitmap().recycle();
				imgV.setImageDrawable(null);
			}
	}

}
