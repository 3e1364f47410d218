/*
 * Stand-in for the root-access library that the app calls as com.b.a.b; no registry serves it.
 * It holds only the member the app calls: d() answers whether root access is granted, by asking
 * the device's su to run "id" and checking that it ran as uid 0. su is looked for where Android
 * keeps it, so a machine without su in those places has no root access.
 */
package com.b.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class b {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su"};

    public static boolean d() {
        for (String su : SU_PATHS) {
            if (!new File(su).canExecute())
                continue;
            try {
                Process process = new ProcessBuilder(su).redirectErrorStream(true).start();
                OutputStream input = process.getOutputStream();
                input.write("id\nexit\n".getBytes());
                input.close();
                BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                boolean uidZero = false;
                for (String line = output.readLine(); line != null; line = output.readLine())
                    uidZero |= line.contains("uid=0");
                process.waitFor();
                return uidZero;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
