/*
 * Hosts a full-screen WebView that loads a bundled HTML front end and serves disk-image files for
 * three emulator categories (pc98, dos, pc88) from per-category folders under one game directory.
 * A WebViewAssetLoader maps the fixed host's "/assets/" prefix to app assets and "/game/" to
 * GamePathHandler, which streams files from disk. Navigation to other hosts is refused. The page
 * calls AndroidBridge to list, count, download, delete and locate games. The activity asks the
 * page to refresh through window.reloadLibrary on resume, after permission results and after each
 * download. gameDir must be set before any handler or bridge call, since catDir builds every path
 * from it.
 */
package com.syrarix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * Every page and game URL uses this host, and requests to it are answered locally by the asset
     * loader instead of going to the network.
     */
    private static final String DOMAIN = "appassets.androidplatform.net";
    /**
     * Lower-case suffixes used for both pc98 and pc88; matchExt lower-cases names first, so
     * "GAME.HDI" still matches ".hdi".
     */
    private static final String[] EXTS_PC98 = {".hdi",".fdi",".d88",".fdd",".hdm",".hdd",".nhd",".thd"};
    private static final String[] EXTS_DOS  = {".jsdos",".zip"};

    /**
     * Created in onCreate; later callbacks check it for null before calling evaluateJavascript.
     */
    private WebView web;
    /**
     * Root for all categories; catDir resolves DOS, PC88 and PC98 beneath it.
     */
    private File gameDir;

    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏沉浸
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode lets a swipe reveal the bars briefly before they hide again;
        // onWindowFocusChanged reapplies the same flags each time focus returns.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        gameDir = resolveGameDir();
        if (gameDir != null && !gameDir.exists()) gameDir.mkdirs();

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(DOMAIN)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/game/", new GamePathHandler())
                .build();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content URLs are off, so disk images reach the page only through the /game/
        // handler.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page is loaded over https, so plain-http subresources are blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Both overloads of each callback are overridden so that WebView versions calling either
        // the String form or the WebResourceRequest form get the same behaviour.
        web.setWebViewClient(new WebViewClientCompat() {
            @Override @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (isOwnDomain(request.getUrl())) {
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                }
                // Null lets WebView load requests for other hosts normally.
                return null;
            }
            @Override @Nullable
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (isOwnDomain(uri)) {
                    return assetLoader.shouldInterceptRequest(uri);
                }
                return null;
            }
            // 只在本 app 的域内导航，外部页面拿不到 AndroidBridge
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True cancels the navigation, so the top-level page stays on DOMAIN; external
                // links have to go through openUrl instead.
                return !isOwnDomain(request.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isOwnDomain(Uri.parse(url));
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // Only @JavascriptInterface methods are callable from the page, and WebView runs them on a
        // background thread rather than the UI thread.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        // Loading from the https DOMAIN origin makes later /game/ fetches same-origin requests
        // served by GamePathHandler.
        web.loadUrl("https://" + DOMAIN + "/assets/index.html");
        setContentView(web);
        // On Android 11+ this may open a settings screen; returning from it triggers onResume,
        // which asks the page to reload its list.
        requestStoragePermissionIfNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private boolean isOwnDomain(Uri uri){
        // A URI without a host, such as a data: URI, gives a null host and counts as foreign.
        return uri != null && DOMAIN.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Always returns a non-null SyraRix folder; if mkdirs fails, later listFiles calls return null
     * and callers treat that as empty.
     */
    private File resolveGameDir() {
        // 优先用 app 专属外部目录（非空时），否则用内部目录
        File base = getExternalFilesDir(null); // /sdcard/Android/data/<pkg>/files
        if (base == null) base = getFilesDir();
        File d = new File(base, "SyraRix");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private void requestStoragePermissionIfNeeded() {
        // Android 11+ uses the all-files-access setting; older versions show the runtime
        // READ_EXTERNAL_STORAGE prompt with request code 1, whose answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // Used when no screen handles the per-package settings intent; the general
                    // list is opened instead.
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Receives the part of the path after "/game/". The first segment picks the folder and the
     * rest is the relative file path: "dos/Foo/a.zip" maps to DOS/Foo/a.zip. A path with no slash
     * is read from PC98, and so is any unknown category.
     */
    private class GamePathHandler implements WebViewAssetLoader.PathHandler {
        @Nullable @Override
        public WebResourceResponse handle(String path) {
            try {
                // path 形如: pc98/xxx.hdi 或 dos/yyy.jsdos / pc88/zzz.d88
                String cat = "pc98";
                int slash = path.indexOf('/');
                if (slash >= 0) {
                    cat = path.substring(0, slash);
                    path = path.substring(slash + 1);
                }
                File f = new File(catDir(cat), path);
                // Paths that canonicalise outside the category folder, such as "pc98/../DOS/x",
                // are answered like missing files with a short text body.
                if (!isInside(catDir(cat), f) || !f.exists()) {
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(("not found: "+cat+"/"+path).getBytes()));
                }
                InputStream in = new FileInputStream(f);
                Map<String,String> headers = new HashMap<>();
                // The Cross-Origin-Resource-Policy header lets cross-origin-isolated pages load
                // the bytes; no-store makes each request read the file afresh, so a replaced
                // download is seen at once.
                headers.put("Cross-Origin-Resource-Policy","cross-origin");
                headers.put("Cache-Control","no-store");
                // The open stream is handed to WebView, which reads it as the response body.
                return new WebResourceResponse("application/octet-stream", null, 200, "OK", headers, in);
            } catch (Exception e) { return null; }
        }
    }

    /** JS 接口 */
    public class Bridge {

        /**
         * Reports the permission state, the root path, and for each category its folder and raw
         * entry count; subfolders and non-image files are counted too, and a missing or unreadable
         * folder shows as absent.
         */
        @JavascriptInterface
        public String debugInfo(){
            StringBuilder sb = new StringBuilder();
            boolean hasAll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Environment.isExternalStorageManager()
                    : ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            sb.append("权限(管理所有文件): ").append(hasAll? "已授予":"未授予 ← 多半是这个问题").append("\n");
            sb.append("根目录: ").append(gameDir.getAbsolutePath()).append("\n");
            for (String cat : new String[]{"pc98","dos","pc88"}) {
                File d = catDir(cat);
                File[] fs = d.exists()? d.listFiles(): null;
                sb.append(cat).append(": ").append(d.getAbsolutePath())
                        .append(" -> ").append(fs==null? "不存在/空" : (fs.length+" 个文件"))
                        .append("\n");
            }
            return sb.toString();
        }

        /**
         * Returns a JSON array sorted case-insensitively. With PC98/a.hdi and PC98/Game/{d1.fdi,
         * d2.FDI, readme.txt}, it yields an a.hdi entry (folder "", disks [a.hdi]) and a Game
         * entry (folder Game, disks [d1.fdi, d2.FDI]). Subfolders are searched one level deep, and
         * any exception returns what was collected so far.
         */
        @JavascriptInterface
        public String listGames(String category) {
            JSONArray arr = new JSONArray();
            try {
                File root = catDir(category);
                if (!root.exists()) root.mkdirs();
                String[] exts = catExts(category);
                File[] top = root.listFiles();
                // listFiles gives null for an unreadable folder, which yields "[]".
                if (top == null) return arr.toString();
                Arrays.sort(top, (a,b)->a.getName().compareToIgnoreCase(b.getName()));
                for (File f : top) {
                    if (f.isFile() && matchExt(f.getName(), exts)) {
                        JSONObject o = new JSONObject();
                        o.put("name", f.getName()); o.put("folder", "");
                        JSONArray disks = new JSONArray(); disks.put(f.getName());
                        // "cat" echoes the argument as given, even when an unknown category was
                        // read from PC98.
                        o.put("disks", disks); o.put("cat", category);
                        arr.put(o);
                    } else if (f.isDirectory()) {
                        File[] subs = f.listFiles(); if (subs == null) continue;
                        Arrays.sort(subs, (a,b)->a.getName().compareToIgnoreCase(b.getName()));
                        JSONArray disks = new JSONArray();
                        for (File sf : subs) if (sf.isFile() && matchExt(sf.getName(), exts)) disks.put(sf.getName());
                        if (disks.length()==0) continue;
                        JSONObject o = new JSONObject();
                        o.put("name", f.getName()); o.put("folder", f.getName());
                        o.put("disks", disks); o.put("cat", category);
                        arr.put(o);
                    }
                }
            } catch (Exception ignored) {}
            return arr.toString();
        }

        /** 各库数量 */
        @JavascriptInterface
        public String categoryCounts(){
            // Counts entries the same way listGames forms them: each matching loose file counts
            // once, and a subfolder counts once if any file matches (the loop breaks on the
            // first). The numbers therefore equal the listGames lengths, but missing folders are
            // not created here.
            JSONObject o = new JSONObject();
            try {
                for (String cat : new String[]{"pc98","dos","pc88"}) {
                    File root = catDir(cat);
                    File[] top = root.exists()? root.listFiles(): null;
                    int n = 0;
                    if (top != null) {
                        String[] exts = catExts(cat);
                        for (File f: top) {
                            if (f.isFile() && matchExt(f.getName(), exts)) n++;
                            else if (f.isDirectory()) {
                                File[] subs = f.listFiles();
                                if (subs==null) continue;
                                for (File sf: subs) if (sf.isFile() && matchExt(sf.getName(), exts)) { n++; break; }
                            }
                        }
                    }
                    o.put(cat, n);
                }
            } catch (Exception ignored) {}
            return o.toString();
        }

        @JavascriptInterface
        public String gameUrl(String category, String folder, String name) {
            try {
                String base = "https://" + DOMAIN + "/game/" + category + "/";
                if (folder != null && !folder.isEmpty()) {
                    return base + Uri.encode(folder) + "/" + Uri.encode(name);
                }
                return base + Uri.encode(name);
            } catch (Exception e) { return ""; }
        }

        /** 下载文件（完成后自动回刷列表） */
        @JavascriptInterface
        public String downloadFile(String url, String category, String folder, String filename) {
            // Runs synchronously on the bridge thread, so the JavaScript call blocks until the
            // transfer ends; the result is "ok" or "error:" plus a reason.
            try {
                File dir = catDir(category);
                if (folder != null && !folder.trim().isEmpty()) {
                    // / \ : * ? " < > | each become "_", so "A/B" turns into the single folder
                    // "A_B"; ".." is not changed and is caught by the isInside checks below.
                    String sanitized = folder.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
                    dir = new File(dir, sanitized);
                }
                if (!dir.exists()) dir.mkdirs();

                String safeName = filename.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
                // The generated name has no image extension, so matchExt will not list the file.
                if (safeName.isEmpty()) safeName = "game_" + System.currentTimeMillis();

                File dest    = new File(dir, safeName);
                // Data is written to a ".part" sibling first; that suffix matches no extension, so
                // half-written files never show in listings and dest is replaced only after a
                // complete, non-empty body.
                File tmpDest = new File(dir, safeName + ".part");
                // Both paths are checked against the category root; a folder of ".." resolves to
                // gameDir itself and is rejected.
                if (!isInside(catDir(category), dest) || !isInside(catDir(category), tmpDest)) {
                    return "error:保存失败";
                }

                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
                conn.setRequestMethod("GET"); conn.connect();
                int code = conn.getResponseCode();
                // Any status other than 200 is reported as "error:HTTP <code>" before anything is
                // written.
                if (code != java.net.HttpURLConnection.HTTP_OK) { conn.disconnect(); return "error:HTTP " + code; }

                try (InputStream in = conn.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(tmpDest)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                    // fsync pushes the bytes to storage before the rename; a failure here is
                    // ignored because the flushed data is already in the file.
                    try { out.getFD().sync(); } catch (Exception ignored) {}
                } finally { conn.disconnect(); }
                if (!tmpDest.exists() || tmpDest.length() == 0) {
                    if (tmpDest.exists()) tmpDest.delete();
                    return "error:下载内容为空";
                }
                // The old file is removed first because renameTo may refuse to overwrite an
                // existing target.
                if (dest.exists()) dest.delete();
                if (!tmpDest.renameTo(dest)) { tmpDest.delete(); return "error:保存失败"; }

                // 下载完成后触发前端刷新列表
                if (web != null) web.post(() ->
                        web.evaluateJavascript("window.reloadLibrary && window.reloadLibrary();", null));
                // The refresh is posted to the UI thread because evaluateJavascript must run there
                // and this method runs on the bridge thread; returning "ok" does not wait for it.
                return "ok";
            } catch (Exception e) { return "error:" + e.getMessage(); }
        }

        @JavascriptInterface
        public String deleteGame(String category, String folder, String filename) {
            try {
                File dir = catDir(category);
                File target = (folder != null && !folder.trim().isEmpty())
                        ? new File(dir, folder) : new File(dir, filename);
                if (!isInside(dir, target) || !target.exists()) return "error:文件不存在";
                return deleteRecursive(target) ? "ok" : "error:删除失败";
            } catch (Exception e) { return "error:" + e.getMessage(); }
        }

        /**
         * Children are removed depth-first so the directory is empty when its own delete runs;
         * child failures are ignored, and the result reflects only the top item.
         */
        private boolean deleteRecursive(File f) {
            if (f.isDirectory()) { File[] c = f.listFiles(); if (c != null) for (File x : c) deleteRecursive(x); }
            return f.delete();
        }

        @JavascriptInterface
        public String openUrl(String url) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return "ok";
            } catch (Exception e) { return "error:" + e.getMessage(); }
        }
    }

    /** 重新授权或从其他界面返回后，自动让前端刷新一次列表 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The guard makes this a no-op while the page has not yet defined reloadLibrary.
        if (web != null) web.evaluateJavascript("window.reloadLibrary && window.reloadLibrary();", null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first launch, when the page may still be loading; the guard then skips the
        // call.
        if (web != null) web.evaluateJavascript("window.reloadLibrary && window.reloadLibrary();", null);
    }

    /**
     * Suffix match after lower-casing: "Disk.HDI" becomes "disk.hdi", which ends with ".hdi".
     */
    private boolean matchExt(String name, String[] exts) {
        String n = name.toLowerCase();
        for (String e : exts) if (n.endsWith(e)) return true;
        return false;
    }
    /**
     * Compares canonical paths, so ".." and symlinks are resolved, and appends a separator so a
     * sibling sharing a prefix fails. Base /x/PC98 does not contain /x/PC98b/a, and the base
     * itself is not inside. IOException propagates to the callers' catch blocks.
     */
    private boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }
    /**
     * Any value other than "dos" or "pc88", including null, maps to PC98.
     */
    private File catDir(String cat){
        if ("dos".equals(cat))  return new File(gameDir, "DOS");
        if ("pc88".equals(cat)) return new File(gameDir, "PC88");
        return new File(gameDir, "PC98");
    }
    private String[] catExts(String cat){
        if ("dos".equals(cat))  return EXTS_DOS;
        return EXTS_PC98; // pc88 用 .d88，暂沿用同一组也能识别多数
    }

    /** 系统返回键：优先让 WebView 自己处理（如模拟器里点返回） */
    @Override
    public void onBackPressed() {
        if (web != null) {
            // The script clicks the page's back button when the player is visible and returns '1'.
            // evaluateJavascript hands the result back JSON-encoded, e.g. "\"0\"", so the quotes
            // are stripped before comparing. The app finishes only when nothing was playing, and
            // super.onBackPressed is used only when there is no WebView.
            web.evaluateJavascript(
                    "(function(){var p=document.getElementById('player');" +
                            "if(p && p.style.display!=='none'){document.getElementById('btnBack').click();return '1';}" +
                            "return '0';})();",
                    value -> {
                        // 返回 0 表示没在播放，退出应用
                        if (value == null || value.replace("\"", "").equals("0")) finish();
                    });
        } else super.onBackPressed();
    }
}
