/*
 * Stops a non-debuggable build when a debugger is attached or awaited. verifyOrFinish is the entry
 * point: it returns true for debuggable builds, otherwise it checks Debug and on detection calls
 * fail, which shows a long toast and finishes every activity in the task's affinity, then returns
 * false so the caller can stop its own work. currentCertSha256 produces the lowercase hex SHA-256
 * of the first signing certificate and returns null on any failure.
 */
package com.nordania.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.widget.Toast;

import java.security.MessageDigest;

/**
 * 运行时完整性守卫：非可调试构建下检测调试器，检测到时提示并退出。
 */
final class IntegrityGuard {

    /** 发布包期望签名证书的 SHA-256（小写十六进制，64 字符） */
    private static final String EXPECTED_CERT_SHA256 = "REPLACE_AFTER_KEYSTORE";

    private IntegrityGuard() {}

    // ---------- 签名校验 ----------

    private static String currentCertSha256(final Activity act) {
        try {
            PackageManager pm = act.getPackageManager();
            String pkg = act.getPackageName();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) return null;
                // On API 28 and above, signing info replaces the deprecated signatures field: with
                // several signers the current APK signers are used, otherwise the certificate
                // history.
                sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return null;
            byte[] der = sigs[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(der);
            StringBuilder sb = new StringBuilder(dig.length << 1);
            // For a byte, %02x prints the unsigned value zero-padded (-1 gives ff, 10 gives 0a),
            // so the 32 digest bytes yield 64 characters.
            for (byte b : dig) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------- 失败处理 ----------

    private static void fail(final Activity act, final String msg) {
        try {
            // Toast errors are swallowed so that finishAffinity still runs.
            Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
        act.finishAffinity();
    }

    // ---------- 检测 ----------

    /**
     * 应用是否为可调试构建（FLAG_DEBUGGABLE）。
     */
    private static boolean isDebuggable(final Activity act) {
        return (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return true = 通过；false = 已触发退出流程，调用方应 return。
     */
    public static boolean verifyOrFinish(final Activity act) {
        if (isDebuggable(act)) return true;
        // waitingForDebugger also covers a process paused until a debugger attaches.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            fail(act, "检测到调试器，应用已退出");
            return false;
        }
        return true;
    }
}
