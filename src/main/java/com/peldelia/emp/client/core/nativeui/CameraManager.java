/*
 * The one shared holder of the legacy camera, reached through get(). openDriver must come before
 * the preview and zoom calls, which do nothing while no camera is open. closeDriver releases the
 * camera and clears the field, so the next openDriver opens it again.
 */
package com.peldelia.emp.client.core.nativeui;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 旧相机接口（android.hardware.Camera）的唯一管理者：CameraView 经它打开、预览、缩放和关闭相机。
 */
public class CameraManager {

	private static CameraManager cameraManager;

	/** 已打开的相机，未打开时为 null */
	public Camera camera;

	public static synchronized CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	/** 打开相机（已打开则沿用）并把预览画到 holder 上 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
		}
		camera.setPreviewDisplay(holder);
	}

	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/** ratio 为相机最大缩放值的比例（0..1） */
	public void setParameterZoom(float ratio) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			// The cast truncates: ratio 0.5 with a maxZoom of 30 gives 15, and ratio 1 gives the
			// maximum.
			parameters.setZoom((int) (ratio * parameters.getMaxZoom()));
			camera.setParameters(parameters);
		}
	}
}
