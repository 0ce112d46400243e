/*
 * Shows the camera preview on this surface, handles pinch and step zoom, and takes pictures that
 * are saved to a file and reported through EventManager. The surface callbacks open the
 * CameraManager driver on this view's holder and start its preview, and close() stops it. Zoom is
 * kept as a level from 0 to 5000 and sent to the camera as a fraction of that. A capture runs from
 * takePicture to autofocus to onPictureTaken, which writes to the path stored in the first step.
 */
package com.peldelia.emp.client.core.nativeui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.manager.ResourceManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PictureCallback, Camera.AutoFocusCallback {
	private static final int ZOOM = 1;
	private int mode;
	SurfaceHolder holder;
	Camera myCamera;
	private float startDis;
	/**
	 * Zoom level, kept between 0 and 5000; every change is sent as zoomProcess / 5000, a fraction
	 * from 0 to 1.
	 */
	private float zoomProcess = 0;
	String path;
	String modelId;
	boolean af;

	public CameraView(Context context,String modelId) {
		super(context);
		this.holder = this.getHolder();
		this.holder.addCallback(this);
		// Camera preview surfaces need the push-buffer type on older Android releases.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.modelId = modelId;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		CameraManager.get().startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void close() {
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Masking removes the pointer index, so a second finger going down or up matches the
		// POINTER cases.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Log.e("camera", zoomProcess + "");
			break;
		case MotionEvent.ACTION_UP:
			mode = 0;
			Log.e("camera", "up");
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == ZOOM) {
				float endDis = distance(e);

				// Moves ending at 8 pixels or less, or coming from 10 or less, are ignored.
				if (endDis > 8f && startDis > 10) {
					// startDis moves on with each move, so every move adds only its own change.
					float scale = endDis - startDis;
					startDis = endDis;
					Log.e("camera", scale + "");
					// For example, at 4800 a move that widens the pinch by 300 pixels is clamped
					// to 5000, which gives zoom 1.0.
					if (zoomProcess + scale < 0) {
						zoomProcess = 0;
					} else if (zoomProcess + scale > 5000) {
						zoomProcess = 5000;
					} else {
						zoomProcess += scale;
					}
				}
			}
			Log.e("camera", "move");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts pinch mode and records the spacing that later moves are
			// measured from.
			mode = ZOOM;
			startDis = distance(e);
			Log.e("camera", "pointerdown");
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			Log.e("camera", "pointerup");
			break;
		}
		// This is sent after every touch event, including those that leave the level unchanged.
		CameraManager.get().setParameterZoom(zoomProcess / 5000);
		return true;
	}

	/**
	 * Returns the spacing between pointers 0 and 1. It is only reached in pinch mode, while a
	 * second pointer is down.
	 */
	private static float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 拉近方法
	 * 
	 * @param x
	 */
	public void zoomIn(String x) {
		// Each step is 500 of the 5000 levels, so "3" taken from 1000 gives 2500, a zoom of 0.5.
		this.zoomProcess += Integer.parseInt(x) * 500;
		if (this.zoomProcess > 5000)
			this.zoomProcess = 5000;
		CameraManager.get().setParameterZoom(this.zoomProcess / 5000);
	}

	/**
	 * 拉远方法
	 * 
	 * @param y
	 */
	public void zoomOut(String y) {
		this.zoomProcess -= Integer.parseInt(y) * 500;
		if (this.zoomProcess < 0)
			this.zoomProcess = 0;
		CameraManager.get().setParameterZoom(this.zoomProcess / 5000);
	}


	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			// The local path is the resolved file location. The field keeps the name given to
			// takePicture, and the callback reports that name.
			String path = ResourceManager.getResourcePathFromRes(this.path);
			data2file(data, path);
			// An empty last argument reports success, while the catch sends the exception text
			// instead.
			EventManager.callBack((Activity)getContext(), this.modelId + "takePicture", this.path, "");
		}catch (Exception ex){
			Log.e("ee","eeeeeeee",ex);
			EventManager.callBack((Activity)getContext(), this.modelId + "takePicture", this.path, ex.toString());
		}
		// The Camera API stops the preview after a capture, so it is restarted here.
		camera.startPreview();
	}

	private void data2file(byte[] data, String filename) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filename);
			out.write(data);
			out.close();
		} catch (Exception e) {
			if (out != null) {
				out.close();
			}
			throw e;
		}
	}

	public void takePicture(String path) {
		this.path = path;
		CameraManager.get().camera.autoFocus(this);
	}
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The picture is taken whether or not focusing succeeded.
		CameraManager.get().camera.takePicture(null, null,CameraView.this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw
		// the preview.
		try {
			CameraManager.get().stopPreview();
			CameraManager.get().openDriver(this.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
