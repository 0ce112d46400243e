/*
 * Builds every path the client uses from one install root, the "emp" folder inside the app's files
 * directory, and maps those paths to their asset and remote forms. init must run first: it keeps
 * the context that every other method reads, and any call made before it fails on a null context.
 * The src and res builders both go through getResourcePathFromInstallRoot, and withSlash lets
 * callers pass a path with or without its leading "/".
 */
package com.peldelia.emp.client.manager;

import android.content.Context;

import java.io.File;

/**
 * Paths of the installed app: one install root under the app's files folder, pages under its
 * "src", pictures and other files under its "res", both made at init. A file missing there is
 * read from assets/, where the same relative path is kept.
 */
public class ResourceManager {

    private static final String ANDROID_ASSET = "file:///android_asset/";

    private static Context context;

    public static void init(Context appContext) {
        // Keeps the application context, so this static field holds on to no activity.
        context = appContext.getApplicationContext();
        new File(getInstallRoot(), "src").mkdirs();
        new File(getInstallRoot(), "res").mkdirs();
    }

    public static Context getContext() {
        return context;
    }

    public static String getInstallRoot() {
        return new File(context.getFilesDir(), "emp").getAbsolutePath();
    }

    public static String getResourcePathFromInstallRoot(String path) {
        return getInstallRoot() + withSlash(path);
    }

    public static String getResourcePathFromSrc(String path) {
        // Both "a.html" and "/a.html" give <filesDir>/emp/src/a.html.
        return getResourcePathFromInstallRoot("/src" + withSlash(path));
    }

    public static String getResourcePathFromRes(String path) {
        return getResourcePathFromInstallRoot("/res" + withSlash(path));
    }

    /** The page's address for a web view: a file URL under the install root's src. */
    public static String getResourcePathFromSrcForWebview(String path) {
        return "file://" + getResourcePathFromSrc(path);
    }

    /** A path under the install root as the same path in assets/. */
    public static String convertToAssetPath(String path) {
        String root = getInstallRoot() + "/";
        // Only the root plus "/" is cut: <root>/src/a.html gives src/a.html, and a path outside
        // the root comes back unchanged.
        return path.startsWith(root) ? path.substring(root.length()) : path;
    }

    /** A web view's file URL under the install root as the same page in assets/. */
    public static String convertWebviewHtmlToAssetPath(String url) {
        return ANDROID_ASSET + convertToAssetPath(url.replace("file://", ""));
    }

    /** The script of a page, as a path from src ("x.html" is run from "/x.js"). */
    public static String convertHtmlFileName(String fileName) {
        if (fileName.endsWith(".html")) {
            // Only a ".html" ending is swapped, so "x.htm" stays "/x.htm".
            fileName = fileName.substring(0, fileName.length() - ".html".length()) + ".js";
        }
        return withSlash(fileName);
    }

    /** A path that starts with "/" is on the app server. */
    public static String getRemoteSrc(String path) {
        if (path.startsWith("/")) {
            return ConfigManager.getClientConfig().getAppUrl() + path;
        }
        return path;
    }

    public static String getDownLoadDir() {
        File dir = new File(getInstallRoot(), "download");
        // The folder is made on every call, so it exists even after being deleted, and the result
        // ends in "/" so a file name can be appended.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    private static String withSlash(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }
}
