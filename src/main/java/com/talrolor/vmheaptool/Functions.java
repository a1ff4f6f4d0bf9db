/*
 * Shows a restart confirmation dialog and, if the user confirms, reboots through the given root
 * shell on a background thread while a progress spinner is shown. It also reports the running
 * app's own heap limit in megabytes. The dialog message puts the activity title in place of
 * VMHeapTool.REPLACE, so the context must be a VMHeapTool or the cast fails.
 */
package com.talrolor.vmheaptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class Functions {
    public static void reboot(final Context context, final CommandLine cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(R.string.dialogRestartTitle))
                .setMessage(context.getString(R.string.dialogRestartMessage).replaceAll(VMHeapTool.REPLACE, ((VMHeapTool) context).getTitle().toString()))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.dialogButtonRestartNow),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.progressMessageRebooting), true);
                                // Created on the UI thread, so its messages are handled there,
                                // which lets the worker thread dismiss the progress dialog.
                                final Handler handler = new Handler() {
                                    @Override public void handleMessage(Message msg) {
                                        if (msg.what == 0)
                                            progressDialog.dismiss();
                                    }
                                };
                                // reboot() only writes commands; send() appends exit, flushes and
                                // waits for the shell, so the reboot actually runs only then,
                                // after which message 0 closes the spinner.
                                Thread background = new Thread(new Runnable() {
                                    public void run() {
                                        cl.reboot();
                                        cl.send();
                                        handler.sendEmptyMessage(0);
                                    }
                                });

                                background.start();
                            }
                        });
        builder.setNegativeButton(context.getString(R.string.dialogButtonRestartLater),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static String getHeap() {
        // maxMemory() is in bytes; dividing twice by 1024 gives whole megabytes, truncated, e.g.
        // 100663296 bytes gives "96".
        return Integer.toString((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024));
    }
}
